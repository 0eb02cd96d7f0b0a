/*
 * Maps an integer packet identifier to a new handler object of type DataPacket, one fresh instance
 * per call, so this factory shares no handler state between packets. The public constants give
 * each request type its number; the switch in createHandler turns that number into the matching
 * handler class. Any number without a case, including several constants declared here, falls
 * through to the default branch and gets an InvalidRequestHandler that carries the number it
 * received. createHandler never returns null.
 */
package com.velronia.jdbcgateway;

import com.velronia.jdbcgateway.handlers.CancelQueryHandler;
import com.velronia.jdbcgateway.handlers.CloseConnectionHandler;
import com.velronia.jdbcgateway.handlers.ConnectHandler;
import com.velronia.jdbcgateway.handlers.EchoHandler;
import com.velronia.jdbcgateway.handlers.FetchCurrentDatabaseHandler;
import com.velronia.jdbcgateway.handlers.FetchDataTypeHandler;
import com.velronia.jdbcgateway.handlers.FetchDriverInfoHandler;
import com.velronia.jdbcgateway.handlers.FetchForeignKeysHandler;
import com.velronia.jdbcgateway.handlers.FetchPrimaryKeysHandler;
import com.velronia.jdbcgateway.handlers.FetchProcedureColumnsHandler;
import com.velronia.jdbcgateway.handlers.FetchProcedureHandler;
import com.velronia.jdbcgateway.handlers.FetchTableColumnsHandler;
import com.velronia.jdbcgateway.handlers.FetchTableIndexesHandler;
import com.velronia.jdbcgateway.handlers.FetchTablesHandler;
import com.velronia.jdbcgateway.handlers.GetNativeSqlHandler;
import com.velronia.jdbcgateway.handlers.InvalidRequestHandler;
import com.velronia.jdbcgateway.handlers.MCloseHandler;
import com.velronia.jdbcgateway.handlers.MFetchHandler;
import com.velronia.jdbcgateway.handlers.MGetMoreResultsHandler;
import com.velronia.jdbcgateway.handlers.MGetNumberOfResultColsHandler;
import com.velronia.jdbcgateway.handlers.MPrepareQueryHandler;
import com.velronia.jdbcgateway.handlers.MRunPreparedQueryHandler;
import com.velronia.jdbcgateway.handlers.MRunQueryHandler;
import com.velronia.jdbcgateway.handlers.MetadataHandler;
import com.velronia.jdbcgateway.handlers.PingHandler;
import com.velronia.jdbcgateway.handlers.SQLErrorHandler;
import com.velronia.jdbcgateway.handlers.SetCurrentDatabaseHandler;
import com.velronia.jdbcgateway.handlers.SysInfoHandler;
import com.velronia.jdbcgateway.handlers.TimeSyncHandler;
import com.velronia.jdbcgateway.handlers.TransactionHandler;

/**
 * Creates the DataPacket handler for a packet identifier
 * 
 */
public class PacketHandlerFactory {

    // TEST Echoes out on the server
    public static final int ECHO = 1;

    // TEST Pings the gateway for a running status
    public static final int PING = 2;

    // Establishes a database connection
    public static final int ESTABLISH_CONNECTION = 3;

    /**
     * These are request identifiers, a separate number range from the response status codes in
     * ResponseStatus, where SQL_ERROR is 10000 + 2 = 10002 rather than 5.
     */
    public static final int CLOSE_CONNECTION = 4;
    public static final int SQL_ERROR = 5;
    /**
     * USER_ERROR (6) and PROGRAMMING_ERROR (7) have no case in createHandler, so a packet carrying
     * either number is handled by InvalidRequestHandler.
     */
    public static final int USER_ERROR = 6;
    public static final int PROGRAMMING_ERROR = 7;

    // Fetch DB metadata
    public static final int FETCH_METADATA = 8;

    public static final int TRANSACTIONS = 9;
    public static final int FETCH_DATA_TYPES = 10;
    public static final int FETCH_CURRENT_DATABASE = 11;
    public static final int GET_NATIVE_SQL = 12;
    public static final int SET_CURRENT_DB = 13;
    public static final int FETCH_TABLES = 14;
    public static final int FETCH_PROCEDURES = 15;
    /**
     * Of the M_ identifiers, 17, 19, 20, 23 and 25 have no case in createHandler; requests with
     * those numbers get InvalidRequestHandler, while 16, 18, 21, 22, 24, 26 and 27 get their own
     * handlers.
     */
    public static final int M_CLOSE = 16;
    public static final int M_CREATE_QUERY_PARAMETER = 17;
    public static final int M_FETCH = 18;
    public static final int M_GET_COLUMN_ATTRIBUTE = 19;
    public static final int M_GET_DATA = 20;
    public static final int M_GET_NUMBER_OF_RESULT_COLS = 21;
    public static final int M_GET_MORE_RESULTS = 22;
    public static final int M_PREPARE_FETCH = 23;
    public static final int M_PREPARE_QUERY = 24;
    public static final int M_ROWS_AFFECTED = 25;

    public static final int M_RUN_PREPARED_QUERY = 26; 
    public static final int M_RUN_QUERY = 27;
    /**
     * Only M_RUN_QUERY (27) has a case; 28 reaches the default branch.
     */
    public static final int M_RUN_QUERY_2 = 28;
    public static final int FETCH_TABLE_COLUMNS = 29;
    public static final int FETCH_TABLE_INDEXES = 30;
    public static final int FETCH_PROCEDURE_COLUMNS = 31;
    public static final int FETCH_PRIMARY_KEYS = 32;
    public static final int FETCH_FOREIGN_KEYS = 33;
    
    public static final int CANCEL_QUERY = 34;
    
    public static final int FETCH_DRIVER_INFO = 35;
    
    public static final int TIME_SYNC = 36;
    public static final int SYS_INFO = 37;
    
    /**
     * At 50 this sits above the highest assigned identifier, 37; createHandler does not consult
     * it, so numbers between 38 and 50 are treated like any other unknown number.
     */
    public static final int MAX_PACKETS = 50;
    
    /**
     * Each call builds a new handler even for the same identifier twice in a row, so a caller that
     * needs state carried across requests cannot rely on getting the same object back.
     */
    public DataPacket createHandler( int uniqueIdentifier ) {
        switch (uniqueIdentifier) {
        /*
         * An echo packet that simply echos the data you provide.
         * This is used to test gateway communication.
         */
        case ECHO:
            // The echo handler is kept in the normal dispatch, so a client can test communication
            // through the same switch as real requests.
            return new EchoHandler();

        case PING:
            return new PingHandler();
        case ESTABLISH_CONNECTION:
            return new ConnectHandler();
        case CLOSE_CONNECTION:
            return new CloseConnectionHandler();
        // Identifier 5 maps to SQLErrorHandler, while its neighbours 6 and 7 have no handler here.
        case SQL_ERROR:
            return new SQLErrorHandler();

        case FETCH_METADATA:
            return new MetadataHandler();

        case TRANSACTIONS:
            return new TransactionHandler();
        case FETCH_DATA_TYPES:
            return new FetchDataTypeHandler();
        case FETCH_CURRENT_DATABASE:
            return new FetchCurrentDatabaseHandler();
        case GET_NATIVE_SQL:
            return new GetNativeSqlHandler();
        case SET_CURRENT_DB:
            return new SetCurrentDatabaseHandler();
        case FETCH_TABLES:
            return new FetchTablesHandler();
        case FETCH_PROCEDURES:
            return new FetchProcedureHandler();

        case M_CLOSE:
            return new MCloseHandler();
        case M_FETCH:
            return new MFetchHandler();
            
        case M_GET_NUMBER_OF_RESULT_COLS:
            return new MGetNumberOfResultColsHandler();
        case M_GET_MORE_RESULTS:
            return new MGetMoreResultsHandler();
        case M_PREPARE_QUERY:
            return new MPrepareQueryHandler();
        case M_RUN_PREPARED_QUERY:
            return new MRunPreparedQueryHandler();
            
            
        // M_RUN_QUERY is listed after M_RUN_PREPARED_QUERY even though its number is higher; case
        // order in a switch has no effect on which branch matches.
        case M_RUN_QUERY:
            return new MRunQueryHandler();

        case FETCH_TABLE_COLUMNS:
            return new FetchTableColumnsHandler();
            
        case FETCH_TABLE_INDEXES:
            return new FetchTableIndexesHandler();
            
        case FETCH_PROCEDURE_COLUMNS:
            return new FetchProcedureColumnsHandler();
            
        case FETCH_PRIMARY_KEYS:
            return new FetchPrimaryKeysHandler();
            
        case FETCH_FOREIGN_KEYS:
            return new FetchForeignKeysHandler();
        // The last four handled identifiers, 34 to 37, each map to a single handler with no shared
        // branch.
        case CANCEL_QUERY:
        		return new CancelQueryHandler();
        		
        case FETCH_DRIVER_INFO:
    			return new FetchDriverInfoHandler();

        case TIME_SYNC: 
        		return new TimeSyncHandler();
        		
        case SYS_INFO: 
        		return new SysInfoHandler();
        // Example: createHandler(6), createHandler(0), createHandler(-3) and createHandler(99) all
        // reach this branch and return an InvalidRequestHandler built with that same number.
        default:
            return new InvalidRequestHandler( uniqueIdentifier );
        }

    }
}
