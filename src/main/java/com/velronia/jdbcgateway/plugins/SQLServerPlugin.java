/*
 * Leaves column types and create parameters unchanged, and asks for the statement to be cancelled
 * before its result set is closed.
 */
package com.velronia.jdbcgateway.plugins;

public class SQLServerPlugin extends BasePlugin implements CustomPlugin {
	
	@Override
	public void customizeDataType(long row, String columnType) {
		// Not used by SQL Server
	}

	@Override
	public String customizeCreateParam(long row, String createParam) {
		return createParam;
	}

	@Override
	public boolean isCancelStatementBeforeClosingResultset() {
		return true;
	}
}
