/*
 * Describes the columns of the result set a session holds for a statement. handle first checks the
 * session, the statement ID in element 0 and that the statement exists. It then replaces the
 * request with the column count and a fixed block of ResultSetMetaData fields per column, or with
 * a single 0 when no result set is stored. A SQLException while reading metadata yields an
 * SQLErrorHandler instead of a partial reply.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class MGetNumberOfResultColsHandler extends DataPacket {

	public MGetNumberOfResultColsHandler() {
	    super(PacketHandlerFactory.M_GET_NUMBER_OF_RESULT_COLS);
	    multiRequest = true;
	}

    @Override
    public String getPacketName() {
        return "MGetNumberOfResultColsHandler";
    }
    
    @Override
	public DataPacket handle() {

        if (elements.size() == 0) {
            return new UserErrorHandler("Statement ID not found.");
        }

        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
		if (mySession == null) {
			return new UserErrorHandler("Session does not exist.");
		}			

        // Fetch the statement ID
        long statementID = getElementAsLong(0);
        if (statementID == Long.MIN_VALUE) {
            return new UserErrorHandler("Invalid statement ID.");           
        }
        
        // Clear all elements
        elements.clear();
		
		// Fetch the statement 
        Statement stmt = mySession.getStatement(statementID);
        // The request elements were cleared just above, so this error reply carries none of them.
        if (stmt == null) {
            return new UserErrorHandler("Statement does not exist.");           
        }

		// Fetch the result set of the statement
		ResultSet rs = mySession.getResultSet(statementID);

		// Each column adds 15 elements after the count, so 3 columns give 1 + 3 × 15 = 46
		// elements; a reader must walk them in exactly this order.
		if (rs != null) {
		    ResultSetMetaData theMeta;
    		try {
    			theMeta = rs.getMetaData();
    		    int totalColumns = theMeta.getColumnCount();
    		    addElement(totalColumns);
    		    
    		    // ResultSetMetaData numbers columns from 1 up to the count inclusive.
    		    for (int i = 1; i <= totalColumns; i++) {
    		        
    		        addElement(i);                                                  // column index - # 1
    		        addElement(theMeta.getColumnName(i));                           // column name - #2
    		        // Boolean fields go out as the strings "true" or "false" through
    		        // concatenation, while display size, type and nullability go in as ints.
    		        addElement(""+theMeta.isAutoIncrement(i));                      // auto increment - #3
    		        addElement(theMeta.getTableName(i));                            // table name - #4
    		        addElement(""+theMeta.isCaseSensitive(i));                      // case sensitive - #5
    		        addElement(theMeta.getCatalogName(i));                          // catalog name - #6
    		        addElement(theMeta.getColumnLabel(i));                          // column label - #7
    		        addElement(theMeta.getColumnDisplaySize(i));                    // column display size - #8
    		        addElement(theMeta.getColumnType(i));                           // column type - #9
    		        addElement(theMeta.getColumnTypeName(i));                       // column type name - #10
    		        // isNullable gives the JDBC int constant: 0 for no nulls, 1 for nullable, 2
    		        // for unknown.
    		        addElement(theMeta.isNullable(i));                              // column is nullable - #11
    		        addElement(0);   // Column precision - #12
    		        addElement(theMeta.getScale(i));                                // Column scale - #13 
    		        addElement(""+theMeta.isSearchable(i));                         // isSearchable - #14
    		        addElement(""+theMeta.isWritable(i));                           // isWritable - #15    		        
    		    }
            } catch (SQLException e) {
                return new SQLErrorHandler(e);
            }    		
		}
		else {
	        // With no stored result set the reply is only a column count of 0, with no column
	        // blocks.
	        addElement(0);	        
		}
		
		// Mark the request as successful
		sessionIDOrStatus = ResponseStatus.SUCCESS;
		return this;
	}

	@Override
    public long handleResultset(BufferedOutputStream out) {
	    throw new UnsupportedOperationException("This method is not supported.");
	}

}
