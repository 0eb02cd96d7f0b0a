/*
 * Records each column's type and later returns the create parameters MySQL expects for a 1-based
 * column: precision and scale for numeric and decimal, a length for character, binary and vector
 * types, and an empty string otherwise.
 */
package com.velronia.jdbcgateway.plugins;

public class MySQLPlugin extends BasePlugin  implements CustomPlugin {
	
	@Override
	public void customizeDataType(long row, String columnType) { 
		
		DbTypeHolder dth = new DbTypeHolder();
		dth.dbType = columnType;
		// The row argument is ignored, so a type's list index is its call order, and columns must
		// be registered as 1, 2, 3 in sequence.
		this.dbTypes.add(dth);
	}
	
	@Override
	public String customizeCreateParam(long longRow, String createParam) {
		
		int row = (int) longRow;
		// The check uses the long value, so the cast is used only within range. Row 0 is the base
		// class placeholder and gives "".
		if (longRow > 0 && longRow < dbTypes.size()) {

			dbTypes.get(row).originalCreateParam = createParam;
			String dbType = this.dbTypes.get(row).dbType;
			if (dbType.equalsIgnoreCase("numeric") || dbType.equalsIgnoreCase("decimal") || dbType.equalsIgnoreCase("decimal")) {

				dbTypes.get(row).modifiedCreateParam = "precision, scale";
				return dbTypes.get(row).modifiedCreateParam;

			} else if (dbType.equalsIgnoreCase("char") 
					|| dbType.equalsIgnoreCase("varchar")
					|| dbType.equalsIgnoreCase("varbinary")
					|| dbType.equalsIgnoreCase("vector")
					|| dbType.equalsIgnoreCase("binary")) {
				dbTypes.get(row).modifiedCreateParam = "length";
				return dbTypes.get(row).modifiedCreateParam;
			} else {
				dbTypes.get(row).modifiedCreateParam = "";
				return "";
			}
		} else {
			return "";
		}
	}
}
