package com.velronia.jdbcgateway.util;

import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.plugins.CustomPlugin;
import com.velronia.jdbcgateway.plugins.MySQLPlugin;
import com.velronia.jdbcgateway.plugins.PostgreSQLPlugin;
import com.velronia.jdbcgateway.plugins.SQLServerPlugin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds one database connection and the statements opened on it, each keyed by a generated
 * identifier, plus a plugin chosen from the database product name.
 */
public class SessionData {
	/**
	 * Represents a unique statement that created a result-set
	 *
	 */
	public class StatementData{
		Statement stmt; 
		ResultSet resultSet; // Reference to the result-set 
		String lastQuery; // The last executed query that created this instance of statement
		int maxRowsRequested = -1;
		long rowsSentSoFar = 0;
	}
	
	/**
	 * @return
	 * Many methods return a statement identifier. To make it Java friendly, the values should be long and hence this 
	 */
	public static long generateRandomLong() {
		Random random = new Random();
		// nextDouble is in [0,1), so the identifier is never negative and stays below
		// Long.MAX_VALUE; e.g. 0.5 gives about 4.6e18.
		return (long) (random.nextDouble() * Long.MAX_VALUE);
	}

	/**
	 * The key is the statement identifier
	 * The value holds the StatementData for that statement
	 */
	private Map<Long, StatementData> activeStatements = new HashMap<Long, StatementData>();
	private Connection dbConn;
	private long startedOn;
	private CustomPlugin plugin = null;
	
	public SessionData(Connection dbConn) {
		this.dbConn = dbConn;
		startedOn = System.currentTimeMillis();
		
		// plugin stays null when the product name matches none of these (matching ignores case) or
		// the metadata cannot be read, so getPlugin callers and removeStatement must allow for
		// null.
		try {
			String dbName = dbConn.getMetaData().getDatabaseProductName();
			if (dbName.equalsIgnoreCase("PostgreSQL")) {
				this.plugin = new PostgreSQLPlugin();
			} 
			else if (dbName.equalsIgnoreCase("MySQL") || dbName.equalsIgnoreCase("MariaDB") ) {
				this.plugin = new MySQLPlugin();
			}
			else if (dbName.equalsIgnoreCase("MSSQL") || dbName.equalsIgnoreCase("Microsoft SQL Server")) {
				this.plugin = new SQLServerPlugin();
			}
		} 
		catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch the name of the database. "+e.getMessage());
		}
	}
    
	/**
	 * Must be called before calling getResultSet
	 * @param statementID
	 * @param rs
	 */
	public boolean addResultSet(long statementID, ResultSet rs) {
		// Only identifiers returned by addStatement are known; for any other the result set is not
		// stored and false is returned.
		StatementData stmtData = activeStatements.get(statementID);
		if ( stmtData == null) {
			return false;
		}
		stmtData.resultSet = rs;
		return true;
	}

	/**
	 * Registers a statement under a newly generated statement identifier
	 * and returns that identifier
	 * @param stmt
	 * @param lastQuery
	 * @param maxRowsRequested
	 */
	public long addStatement(Statement stmt, String lastQuery, int maxRowsRequested) {
		// Only the statement is registered here; attach its result set afterwards with
		// addResultSet.
		long statementID = SessionData.generateRandomLong();
		StatementData stmtData = new StatementData();
		stmtData.stmt= stmt;
		stmtData.lastQuery = lastQuery;
		stmtData.maxRowsRequested = maxRowsRequested;
		
		
		activeStatements.put(statementID, stmtData);
		return statementID;
	}
	public int getActiveStatementCount() {
		if ( activeStatements == null)
			return 0;
		return activeStatements.size();
	}

	/**
	 * Useful in assertion testing
	 * @return
	 */
	public List<String> getLastQueries() {
		List<String> queries = new ArrayList<String>();
		if ( activeStatements == null || activeStatements.isEmpty() )
			return queries;
		
		for(StatementData stmtData : activeStatements.values() ) {
			queries.add(stmtData.lastQuery);
		}
		return queries;
	}

	public Connection getDbConn() {
		return dbConn;
	}

	public int getMaxRowsRequested(long statementID) {
		// Returns -1 for an unknown identifier, the same as the field's default.
		StatementData stmtData = activeStatements.get(statementID);
		if ( stmtData == null)
			return -1;
		return stmtData.maxRowsRequested;
	}

	public CustomPlugin getPlugin() {
		return plugin;
	}

	public long getStartedOn() {
		return startedOn;
	}

	/**
	 * Returns NULL if the statement ID doesn't exist
	 * @param statementID
	 * @return
	 */
	public StatementData getStatementData(long statementID) {
		return activeStatements.get(statementID);
	}
	
	/**
	 * Returns NULL if either the statement ID doesn't exist or no statement is associated with it
	 * @param statementID
	 * @return
	 */
	public Statement getStatement(long statementID) {
		StatementData stmtData = activeStatements.get(statementID);
		if ( stmtData == null)
			return null;
		return stmtData.stmt;
	}

	/**
	 * Returns null if either the statement ID doesn't exist or 
	 * the statement object doesn't have an associated result-set
	 * @param statementID
	 * @return
	 */
	public ResultSet getResultSet(long statementID) {
		StatementData stmtData = activeStatements.get(statementID);
		if ( stmtData == null)
			return null;
		return stmtData.resultSet;
	}

	/**
	 * Removes the resources associated with the statement. May be the result-set is yet to be closed
	 * @param statementID
	 */
	public void removeStatement(long statementID) {
		// The entry is removed before anything is closed, so it is gone even if closing throws.
		StatementData  previousStmt = activeStatements.remove(statementID);
		
		// Don't forget to close the result set if available
		if (previousStmt != null) {
			try {
				if (previousStmt.resultSet != null) {
					// Failures while probing or cancelling are swallowed so the result set is
					// still closed below. The probe with next() uses up a row, which does not
					// matter because the set is closed right after.
					try {
						// For plugins that require it, cancel the statement while rows are still pending
						if (plugin != null && plugin.isCancelStatementBeforeClosingResultset())
							if (previousStmt.resultSet.next())
								previousStmt.stmt.cancel();
					} 
					catch (Throwable th) { // Irrelevant exception should be ignored
					}
					try {
						previousStmt.resultSet.close();
					} catch (SQLException e) { // Closing the statement below also closes its result set
					}
				}
				// The statement is closed only after its result set.
				if (previousStmt.stmt != null)
					previousStmt.stmt.close();
			} 
			catch (Exception e) {
			}
 		}
 	}
	
	public long getRowsSentSoFar(long statementID) {
		// Returns 0 for an unknown identifier.
		StatementData stmtData = activeStatements.get(statementID);
		if ( stmtData == null)
			return 0l;
		return stmtData.rowsSentSoFar;
	}
	public void setRowsSentSoFar(long statementID, long rowsSentSoFar) {
		// Unknown identifiers are ignored and no entry is created.
		StatementData stmtData = activeStatements.get(statementID);
		if ( stmtData == null)
			return ;
		stmtData.rowsSentSoFar = rowsSentSoFar;
	
	}
}
