/*
 * Answers metadata requests about the session's JDBC connection. A first element of "ac", "as" or
 * "tt" routes to fetchAvailableCatalogsOrSchema, which returns de-duplicated catalog, schema or
 * table-type names. Any other request gets a fixed-order list of driver and database properties.
 * Both paths clear the request elements to build the response, look up the session through
 * sessionIDOrStatus, refuse a null or closed connection and end with SUCCESS.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class MetadataHandler extends DataPacket {

	public MetadataHandler() {
		super(PacketHandlerFactory.FETCH_METADATA);
	}
	public String getPacketName() { return "MetadataHandler"; }

	public DataPacket handle() {
		
		// Check if we are to return the available catalogs
		if ( elements.size() >= 1 && getElementAsString(0).equals("ac")) {
			return fetchAvailableCatalogsOrSchema("ac") ;
		}
		
		// Check if we are to return the available schemas
		if ( elements.size() >= 1 && getElementAsString(0).equals("as")) {
			return fetchAvailableCatalogsOrSchema("as") ;
		}
		
		// Check if we are to return the available table types
		if ( elements.size() >= 1 && getElementAsString(0).equals("tt")) {
			return fetchAvailableCatalogsOrSchema("tt") ;
		}		

		// Cleared so the response holds only the property values.
		elements.clear();

		SessionData mySession = ActiveSessions.getInstance().getSession(this.sessionIDOrStatus);
		if ( mySession == null ) {
			return new UserErrorHandler("Session does not exist.");
		}

		try {

			// The null test comes first so isClosed is never called on a missing connection.
			if ( mySession.getDbConn() == null || mySession.getDbConn().isClosed() ) {
				return new UserErrorHandler("No connection has been .");
			}

			// Each property is read in its own try block, so a call the driver cannot answer puts
			// an "ERROR: ..." string in that slot. The response therefore always has exactly 26
			// elements in fixed positions.
			DatabaseMetaData metaData = mySession.getDbConn().getMetaData();

			try { addElement(metaData.getDriverName()); } catch (SQLException e) { addElement("ERROR: Driver name not available."); }
			try { addElement(metaData.getDriverVersion()); } catch (SQLException e) { addElement("ERROR: Driver version not available."); }
			try { addElement(mySession.getDbConn().getCatalog()); } catch (SQLException e) { addElement("ERROR: Catalog not available."); }
			try { addElement(metaData.getSchemaTerm()); } catch (SQLException e) { addElement("ERROR: Schema term not available."); }
			// Booleans are sent as the strings "true" or "false"; the +"" conversions below give
			// the same text.
			try { addElement((metaData.supportsSchemasInDataManipulation() == true) ? "true" : "false"); } catch (SQLException e) { addElement("ERROR: Schema support not available."); }
			try { addElement((metaData.supportsTransactions() == true) ? "true" : "false"); } catch (SQLException e) { addElement("ERROR: Transaction support not available."); }
			try { addElement(metaData.getCatalogTerm()); } catch (SQLException e) { addElement("ERROR: Catalog term not available."); }
			try { addElement((metaData.supportsCatalogsInDataManipulation() == true) ? "true" : "false"); } catch (SQLException e) { addElement("ERROR: Catalog support not available."); }
			try { addElement((metaData.supportsOuterJoins() == true) ? "true" : "false"); } catch (SQLException e) { addElement("ERROR: Outer join support not available."); }
			try { addElement((metaData.supportsFullOuterJoins() == true) ? "true" : "false"); } catch (SQLException e) { addElement("ERROR: Full outer join support not available."); }
			try { addElement((metaData.supportsLimitedOuterJoins() == true) ? "true" : "false"); } catch (SQLException e) { addElement("ERROR: Limited outer join support not available."); }
			// Limits are sent as decimal strings; under JDBC, 0 means no limit or an unknown
			// limit.
			try { addElement(metaData.getMaxTableNameLength()+""); } catch (SQLException e) { addElement("ERROR: Table name length not available."); }
			try { addElement(metaData.getMaxColumnNameLength()+""); } catch (SQLException e) { addElement("ERROR: Column name length not available."); }
			try { addElement(metaData.getMaxStatements()+""); } catch (SQLException e) { addElement("ERROR: Max statements not available."); }
			try { addElement(metaData.storesLowerCaseIdentifiers()+""); } catch (SQLException e) { addElement("ERROR: Lower case identifiers not available."); }
			try { addElement(metaData.storesUpperCaseIdentifiers()+""); } catch (SQLException e) { addElement("ERROR: Upper case identifiers not available."); }
			try { addElement(metaData.storesMixedCaseIdentifiers()+""); } catch (SQLException e) { addElement("ERROR: Mixed case identifiers not available."); }
			try { addElement(metaData.storesLowerCaseQuotedIdentifiers()+""); } catch (SQLException e) { addElement("ERROR: Lower case quoted identifiers not available."); }
			try { addElement(metaData.storesUpperCaseQuotedIdentifiers()+""); } catch (SQLException e) { addElement("ERROR: Upper case quoted identifiers not available."); }
			try { addElement(metaData.storesMixedCaseQuotedIdentifiers()+""); } catch (SQLException e) { addElement("ERROR: Mixed case quoted identifiers not available."); }
			// String concatenation turns a null quote string into the text "null".
			try { addElement(metaData.getIdentifierQuoteString()+""); } catch (SQLException e) { addElement("ERROR: Identifier quote string not available."); }
			try { addElement(metaData.getUserName()); } catch (SQLException e) { addElement("ERROR: User name not available."); }
			try { addElement(metaData.getDatabaseProductVersion()); } catch (SQLException e) { addElement("ERROR: Database product version not available."); }
			try { addElement(metaData.getSQLKeywords()); } catch (SQLException e) { addElement("ERROR: SQL keywords not available."); }
			try { addElement(metaData.getDatabaseProductName()); } catch (SQLException e) { addElement("ERROR: Database product name not available."); }
			try { addElement(metaData.getCatalogSeparator()); } catch (SQLException e) { addElement("ERROR: Catalog separator not available."); }

			this.sessionIDOrStatus = ResponseStatus.SUCCESS;

			return this;


		} catch (SQLException e) {
			// SQLExceptions from isClosed or getMetaData become an SQL error packet; other
			// exceptions become a programming error carrying their message.
			return new SQLErrorHandler(e);
		} catch (Exception e) {
			return new ProgrammingErrorHandler("An error occurred while fetching metadata. " + e.getMessage());
		}
	}

	/** Fetch available catalogs, schemas or table types */
	private DataPacket fetchAvailableCatalogsOrSchema(String objectType) {

		// Cleared first, so an error return after this point never echoes the request.
		elements.clear();

		SessionData mySession = ActiveSessions.getInstance().getSession(this.sessionIDOrStatus);
		if ( mySession == null ) {
			return new UserErrorHandler("Session does not exist.");
		}

		try {

			if ( mySession.getDbConn() == null || mySession.getDbConn().isClosed() ) {
				return new UserErrorHandler("No connection has been .");
			}

			DatabaseMetaData metaData = mySession.getDbConn().getMetaData();

			ResultSet rs;
			
			// Any objectType other than "ac" or "tt" falls to the schema branch, so "as" is served
			// by the default case.
			if (objectType.equals("ac")) {
				rs = metaData.getCatalogs();
				// Returns table_cat
			} else if (objectType.equals("tt")) {
				rs = metaData.getTableTypes();
				// Returns table_type
			} else {
				rs = metaData.getSchemas();
				// Returns table_schem, table_catalog
			}
			
			// Only column 1 is read. The set drops repeats and keeps first-seen order in the
			// response, so schema rows PUBLIC/db1 and PUBLIC/db2 give a single PUBLIC.
			Set<String> candidates = new HashSet<String>(); 
			String candidate;
			try { 
				while ( rs.next() ) {
					
					candidate = rs.getString(1);
					
					if ( candidates.contains(candidate) ) {
						continue;
					}
					
					addElement(candidate); 
					candidates.add(candidate);
				}
			} catch (SQLException e) { 
				// Names already added stay in the response, this marker follows them, and the
				// status is still SUCCESS.
				addElement("ERROR: Catalogs not available."); 
			}finally {
				// Runs whether or not iteration fails, so the result set is closed on both paths.
				rs.close();
			}

			this.sessionIDOrStatus = ResponseStatus.SUCCESS;

			return this;


		} catch (SQLException e) {
			return new SQLErrorHandler(e);
		} catch (Exception e) {
			return new ProgrammingErrorHandler("An error occurred while fetching metadata. " + e.getMessage());
		}
	}

	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

}
