/*
 * Keeps each column's type in registration order and maps it to PostgreSQL create parameters:
 * precision and scale for numeric, max and length for char and varchar, and an empty string
 * otherwise.
 */
package com.velronia.jdbcgateway.plugins;

public class PostgreSQLPlugin extends BasePlugin implements CustomPlugin {

	@Override
	public void customizeDataType(long row, String columnType) {

		DbTypeHolder dth = new DbTypeHolder();
		dth.dbType = columnType;
		this.dbTypes.add(dth);

	}

	@Override
	public String customizeCreateParam(long longRow, String createParam) {

		int row = (int) longRow;
		// Index 0 holds the base class placeholder, so only rows from 1 up to the count of
		// registered types are looked up.
		if (longRow > 0 && longRow < dbTypes.size()) {

			dbTypes.get(row).originalCreateParam = createParam;
			String dbType = this.dbTypes.get(row).dbType;
			// A column registered with a null type gets no parameters instead of failing in
			// equalsIgnoreCase.
			if (dbType == null) {
				dbTypes.get(row).modifiedCreateParam = "";
				return dbTypes.get(row).modifiedCreateParam;
			} else if (dbType.equalsIgnoreCase("numeric")) {
				dbTypes.get(row).modifiedCreateParam = "precision, scale";
				return dbTypes.get(row).modifiedCreateParam;
			} else if (dbType.equalsIgnoreCase("char")
					|| dbType.equalsIgnoreCase("varchar")) {
				dbTypes.get(row).modifiedCreateParam = "max, length";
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
