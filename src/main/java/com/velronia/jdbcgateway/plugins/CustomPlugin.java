package com.velronia.jdbcgateway.plugins;

/**
 * Per-database hooks used while describing column types. In the shown implementations, row is the
 * 1-based column number.
 */
public interface CustomPlugin {
	
	/**
	 * Allows the plugin to register the data type of a column
	 * @param row
	 * @param columnType
	 */
	public void customizeDataType(long row, String columnType);
	
	/**
	 * This method creates additional parameters of a column
	 * @param row
	 * @param createParam
	 * @return the create parameters to use for the column
	 */
	public String customizeCreateParam(long row, String createParam);
	
	/**
	 * Returns true if the statement.cancel() method should be called before closing the result set. This is needed by 
	 * SQL Server. 
	 * @return true if the statement should be cancelled first
	 */
	public boolean isCancelStatementBeforeClosingResultset();
}
