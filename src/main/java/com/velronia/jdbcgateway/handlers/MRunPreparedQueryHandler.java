/*
 * Binds parameters to a statement prepared earlier, runs it, and writes the whole reply straight
 * to the output stream. handleResultset reads the statement ID and parameter count and decodes
 * each following element into a DbQueryParam. It sets input values by SQL type or from a file and
 * registers output slots. After execute it copies output values back into the parameters, then
 * sends the result set rows or the update count, each preceded by the parameter list. A missing
 * statement, a bad parameter or a failed run is written as a USER_ERROR or SQL_ERROR header, and
 * the method returns 0.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.DbQueryParam;
import com.velronia.jdbcgateway.util.SessionData;
import com.velronia.jdbcgateway.util.TGlob;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class MRunPreparedQueryHandler extends DataPacket {

	public MRunPreparedQueryHandler() {
	    super(PacketHandlerFactory.M_RUN_PREPARED_QUERY);
	    multiRequest = true;
	    largeDataIsReturned = true;
	}

    @Override
    public String getPacketName() {
        return "MRunPreparedQueryHandler";
    }
    
    @Override
	public DataPacket handle() {
	    throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public long handleResultset(BufferedOutputStream out) {
	    // Element layout: 0 statement ID, 1 parameter count n, then the n encoded parameters at
	    // elements 2 to n + 1.
	    if (elements.size() < 2) {
	        LoggingFW.log(LoggingFW.ERROR, this, "The MFetchHandler requires at least two parameter, which is the statementID and an integer containing the number of parameters. Actual size: "+elements.size());
	        return -1L;
	    }
	    
	    SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
	    if (mySession == null) {
            LoggingFW.log(LoggingFW.ERROR, this, "Session does not exist while trying to run MRunPreparedQueryHandler.");
	        return -1L;
	    }
	    
	    // Holds every decoded parameter, whatever its direction, so output values can be read back
	    // by position and the full list echoed in the reply.
	    List<DbQueryParam> params = new ArrayList<DbQueryParam>();
	    
        // Get the statement ID and the number of parameters
	    long statementID = getElementAsLong(0);
	    int totalParams = getElementAsInt(1);

        
        // Fetch the prepared statement
        CallableStatement stmt = (CallableStatement) mySession.getStatement(statementID);
        // The cast above holds for the CallableStatement that MPrepareQueryHandler created with
        // prepareCall, so the ID must come from its reply.
        if (stmt == null) {
            LoggingFW.log(LoggingFW.ERROR, this, "Statement is null while trying to run MRunPreparedQueryHandler.");
            // This method writes its own reply instead of returning a packet, so the error header
            // goes straight to the stream before returning.
            new UserErrorHandler("Statement is null. Try running it again.").writeHeaderToStream(out, ResponseStatus.USER_ERROR);
            return 0L;
        }

        // Set all parameters
        if (totalParams > 0) {
            // JDBC positions start at 1 while encoded parameters start at element 2; with 3
            // parameters, elements 2, 3 and 4 bind to positions 1, 2 and 3.
            int pIndex = 1;
            for (int index = 2; index < totalParams + 2; index++) {
                DbQueryParam param = new DbQueryParam(elements.get(index));

                // Add the parameter to the list of parameters
                params.add(param);

                LoggingFW.log(LoggingFW.DEBUG, this, "Param#: " + pIndex + ", type: " + param.procColType);
                // Set the parameter as IN (1) or INOUT (2)
                if (param.procColType == DbQueryParam.PtInput || param.procColType == DbQueryParam.PtInputOutput) {
                    // INOUT parameters take both this input branch and the output registration
                    // below.
                    try {

                        // Check if it is a file or data that is being set
                        if ((param.parameterOptions & DbQueryParam.PoReadFromFile) == DbQueryParam.PoReadFromFile) {

                            // Get the file name
                            String fileName = param.fileName;
                            // Reached when the read-from-file bit is set: the value comes from the
                            // file named by the parameter, not from its inline data.
                            byte[] fileData = TGlob.readFileToBytes(new File(fileName));
                            
                            // Check if it is binary
                            if ((param.parameterOptions & DbQueryParam.PoBinary) == DbQueryParam.PoBinary) {
                                // Binary file contents are bound as raw bytes; otherwise they are
                                // decoded as UTF-8 and bound as a string.
                                stmt.setBytes(pIndex, fileData);
                            } 
                            else {
                                // Text parameter, read as UTF-8
                                stmt.setString(pIndex, new String(fileData, StandardCharsets.UTF_8));
                            }
                        }
                        else {
                            LoggingFW.log(LoggingFW.DEBUG, this, "Setting parameter " + pIndex + " to "+param.data+" with type " + param.dataType);
                            
                            // Check if it is integer
                            if (param.dataType == Types.INTEGER
                                || param.dataType == Types.SMALLINT
                                || param.dataType == Types.TINYINT) {
                                // Dispatch uses the java.sql.Types code sent with the parameter;
                                // codes not listed here, such as VARCHAR, fall through to
                                // setString with the raw text.
                                stmt.setInt(pIndex, TGlob.strToInt(param.data, 0));
                            } else if (param.dataType == Types.BIT) {
                                // Any non-null value other than "0" is true: "0" and null give
                                // false, while "1" or "yes" give true.
                                stmt.setBoolean(pIndex, param.data != null && !param.data.equals("0"));
                            } else if (param.dataType == Types.BIGINT) {
                                stmt.setLong(pIndex, TGlob.strToLong(param.data, 0));
                            } else if (param.dataType == Types.DATE) {
                                stmt.setDate(pIndex, strToDate(param.data));
                            } else if (param.dataType == Types.DECIMAL || param.dataType == Types.NUMERIC || param.dataType == Types.REAL) {
                                // REAL is bound as a BigDecimal here, not as a float; text that
                                // fails to parse becomes null.
                                stmt.setBigDecimal(pIndex, strToDecimal(param.data));
                            } else if (param.dataType == Types.DOUBLE) {
                                stmt.setDouble(pIndex, strToDouble(param.data));
                            } else if (param.dataType == Types.FLOAT) {
                                stmt.setFloat(pIndex, strToFloat(param.data));
                            } else if (param.dataType == Types.TIME) {
                                stmt.setTime(pIndex, strToTime(param.data));
                            } else if (param.dataType == Types.TIMESTAMP) {
                                stmt.setTimestamp(pIndex, strToTimestamp(param.data));
                            } else {
                                stmt.setString(pIndex, param.data);
                            }
                        }
                    } catch (Exception e) {
                        // One bad parameter ends the run before execute, and the reply text names
                        // its 1-based position.
                        LoggingFW.log(LoggingFW.ERROR, this, "Error while trying to set parameter " + pIndex + " to " + param.data + ". " + e.getMessage());
                        new UserErrorHandler("Unable to set parameter " + pIndex + ". " + e.getMessage()).writeHeaderToStream(out, ResponseStatus.USER_ERROR);
                        return 0L;
                    }
                }
                
                // If the parameter is OUT (4), INOUT (2) or a return value (5), register an output parameter
                if (param.procColType == DbQueryParam.PtOutput || param.procColType == DbQueryParam.PtInputOutput || param.procColType == DbQueryParam.PtReturnValue) {
                    try {
                        LoggingFW.log(LoggingFW.DEBUG, this, "Registering parameter " + pIndex + " to " + param.dataType);
                        // Each output slot is registered as VARCHAR whatever its declared type,
                        // matching the getString read after execute; a registration failure is
                        // only logged.
                        stmt.registerOutParameter(pIndex, Types.VARCHAR);
                    } catch (Exception e) {
                        LoggingFW.log(LoggingFW.ERROR, this, "Error while trying to register output parameter " + pIndex + " to " + param.dataType + ". " + e.getMessage());
                    }
                }

                // Advances for every parameter, whatever its direction, so positions stay aligned
                // with element order.
                pIndex++;
            }
        } else {

            // No parameters were passed. This should not have happened. Just execute the query as if it was a regular query.
            LoggingFW.log(LoggingFW.WARN, this, "No parameters were passed to the prepared statement. This situation should have been handled by MPrepareQueryHandler.");
        }

        // Try to fetch the result set from the session
        ResultSet rs = mySession.getResultSet(statementID);
        // Only logged; execution goes on and the existing entry is not closed here.
        if (rs != null) {

            // Resultset is not null when it should be null. The resultset exists in session even before it was generated?
            LoggingFW.log(LoggingFW.WARN, this, "Resultset is not null in the session. This should not have happened.");
        }

        // Remove the request elements
        elements.clear();

        // Execute the prepared statement
        try {
            boolean resultsetGenerated = stmt.execute();

            // Mark the request as successful
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            
            // Read the values of the output parameters
            for (int i = 0; i < params.size(); i++) {
                DbQueryParam param = params.get(i);

                // If the parameter is OUT, INOUT or a return value, read its value
                if (param.procColType == DbQueryParam.PtOutput || param.procColType == DbQueryParam.PtInputOutput || param.procColType == DbQueryParam.PtReturnValue) {
                    // Position i + 1 equals the pIndex used when binding, since both walk the
                    // parameters in element order; input-only entries keep the data they were sent
                    // with.
                    String outputValue = stmt.getString(i + 1);
                    param.data = outputValue;
                }
            }
            
            // Result-set reply: flag 1, -1 for additional records, the parameter list, then the
            // rows streamed by writeResultsetToStream; the row count is only logged.
            if (resultsetGenerated) {
                rs = stmt.getResultSet();
                mySession.addResultSet(statementID, rs);
    
                // Write the header
                addElement(1);
    
                // The # of additional records is always -1 in a prepared statement
                addElement(-1L);
                
                // Write all parameters
                writeParamsToElements(params);
                
                // Convert the SQLWarning message, if any, to a string
                String warning = rs.getWarnings() == null ? "" : rs.getWarnings().getMessage();
    
                // Write ALL RECORDS 
                long rows = writeResultsetToStream(rs, out, true, 1, warning);
    
                LoggingFW.log(LoggingFW.DEBUG, this, "Total rows written to resultset: " + rows);
    
                return 0L;
            } else {
                // Update reply: flag 0, the affected row count, then the parameter list, sent as
                // one header and flushed.
                long updateCount = stmt.getUpdateCount();
                
                // Write the header
                addElement(0);                  // No ResultSet was generated
                addElement(updateCount); // Number of records affected
    
                // Write all parameters
                writeParamsToElements(params);
    
                // Now write the response to the stream
                writeHeaderToStream(out, ResponseStatus.SUCCESS);
                out.flush();
                return 0L;
            }
        } catch (SQLException e) {
            // Elements built so far are dropped and replaced by the message, SQL state and vendor
            // error code for the SQL_ERROR reply.
            elements.clear();
            addElement(e.getMessage());
            addElement(e.getSQLState());
            addElement(e.getErrorCode());
            writeHeaderToStream(out, ResponseStatus.SQL_ERROR);
            try {
                out.flush();
  
            }
            catch (IOException e1) {
            }
        }
        catch (IOException e) {
            // Here the reply could not be written, so the failure is only logged.
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to write result set to output stream. Error: " + e.getMessage());
        }

        return 0L;
	}

    /**
     * Expects yyyy-[m]m-[d]d hh:mm:ss[.f...]; bad or null text is logged and yields null.
     */
    private Timestamp strToTimestamp(String data) {
        Timestamp t = null;
        try { t = Timestamp.valueOf(data); } catch (Exception e) { LoggingFW.log(LoggingFW.ERROR, this, "Error while converting string to timestamp: "+e.getMessage()); }
        return t;
    }
    
    /**
     * Expects hh:mm:ss; any other text, or null, is logged and yields null.
     */
    private Time strToTime(String data) {
        Time t = null;
        try { t = Time.valueOf(data); } catch (Exception e) { LoggingFW.log(LoggingFW.ERROR, this, "Error while converting string to time: "+e.getMessage()); }
        return t;
    }
    
    /**
     * Parse failures, null included, are logged and yield 0, so a bad value binds as 0 instead of
     * stopping the run.
     */
    private float strToFloat(String data) {
        float f = 0;
        try { f = Float.parseFloat(data); } catch (Exception e) { LoggingFW.log(LoggingFW.ERROR, this, "Error while converting string to float: "+e.getMessage()); }
        return f;
    }    
    /**
     * Same fallback as strToFloat: unparsable or null text binds as 0.0.
     */
    private double strToDouble(String data) {
        double d = 0;
        try { d = Double.parseDouble(data); } catch (Exception e) { LoggingFW.log(LoggingFW.ERROR, this, "Error while converting string to double: "+e.getMessage()); }
        return d;
    }

    /**
     * Unparsable or null text is logged and yields null.
     */
    private BigDecimal strToDecimal(String decimalStr) {
        BigDecimal decimal = null;
        try { decimal = new BigDecimal(decimalStr); } catch (Exception e) { LoggingFW.log(LoggingFW.ERROR, this, "Error while converting string to decimal: "+e.getMessage()); }
        return decimal;
    }
    
    /**
     * Expects yyyy-[m]m-[d]d; other text, or null, is logged and yields null.
     */
    private Date strToDate(String dateStr) {
        
        Date date = null;
        try { date = Date.valueOf(dateStr); } catch (Exception e) { LoggingFW.log(LoggingFW.ERROR, this, "Error while converting string to date: "+e.getMessage()); }
        return date;
    }
    
    
	   
    /**
     * Writes all parameters to elements
     */
    private void writeParamsToElements(List<DbQueryParam> params) {

        // Write the number of parameters
        addElement(params.size());
        
        // For each parameter...
        for (int i = 0; i < params.size(); i++) {
            DbQueryParam param = params.get(i);

            // Now write the parameter to elements
            byte[] bytes = param.toBytes();
            // Reply layout: the count first, then each parameter as its own byte-array element,
            // carrying the output values filled in after execute.
            addElement(bytes);

        }
    
    }




}
