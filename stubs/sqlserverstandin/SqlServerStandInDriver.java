package sqlserverstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * STAND-IN for a Microsoft SQL Server JDBC driver, used by the tests only: no such server can run
 * here. It accepts jdbc:sqlserver: URLs and hands the work to an H2 in-memory database in
 * MSSQLServer mode named after the URL's databaseName. Its metadata reports "Microsoft SQL Server"
 * as the product name, so that the gateway picks its SQL Server plugin.
 */
public class SqlServerStandInDriver implements Driver {

	private static final String URL_PREFIX = "jdbc:sqlserver:";

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String databaseName = "master";
		for (String part : url.split(";")) {
			if (part.toLowerCase().startsWith("databasename=")) {
				databaseName = part.substring("databasename=".length());
			}
		}
		Connection h2 = new org.h2.Driver().connect(
				"jdbc:h2:mem:" + databaseName + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", info);
		return (Connection) wrap(Connection.class, h2, (proxy, method, args) -> {
			Object answer = call(h2, method, args);
			if (method.getName().equals("getMetaData")) {
				DatabaseMetaData metaData = (DatabaseMetaData) answer;
				return wrap(DatabaseMetaData.class, metaData, (metaProxy, metaMethod, metaArgs) -> {
					switch (metaMethod.getName()) {
					case "getDatabaseProductName":
						return "Microsoft SQL Server";
					case "getConnection":
						return proxy;
					default:
						return call(metaData, metaMethod, metaArgs);
					}
				});
			}
			return answer;
		});
	}

	private static Object wrap(Class<?> type, Object target, InvocationHandler handler) {
		return Proxy.newProxyInstance(SqlServerStandInDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
