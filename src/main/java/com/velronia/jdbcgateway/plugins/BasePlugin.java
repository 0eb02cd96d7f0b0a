package com.velronia.jdbcgateway.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state for plugins: one DbTypeHolder per column, reached by its 1-based column number.
 */
public class BasePlugin {
	
	protected class DbTypeHolder {
		String dbType;
		String originalCreateParam;
		String modifiedCreateParam;
	}
	
	// This list keeps track of the dataType for each column.
	List<DbTypeHolder> dbTypes = new ArrayList<>();

	// Since the column index starts with 1 and to facilitate indexing in the list, we put a 
	// blank value in this list first.
	public BasePlugin() {
		dbTypes.add(new DbTypeHolder());
	}
	
	/**
	 * By default the statement is not cancelled before the result set closes.
	 */
	public boolean isCancelStatementBeforeClosingResultset() {
		return false;
	}
}
