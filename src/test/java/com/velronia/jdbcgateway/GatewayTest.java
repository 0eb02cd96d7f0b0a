/*
 * JUnit tests that start a Gateway server on a background thread before each test and stop it
 * afterwards, then drive it over local TCP with DataPacket requests that PacketHandlerFactory
 * builds from numeric request IDs. Each helper writes a request and reads the reply with
 * DataPacket.readFromStream. It checks that the reply echoes the request's identifier and carries
 * 10001, the status these tests treat as success; for list requests, rows follow on the same
 * stream and are read with readResultsetFromStream. A session is keyed by a long ID the client
 * picks, and it stays usable across sockets until a disconnect request. Because the server runs in
 * this JVM, tests also reach a session's JDBC connection through ActiveSessions to seed or check
 * data. Statement IDs pass between helpers through the statementId field, so the order of calls
 * matters.
 */
package com.velronia.jdbcgateway;

import com.velronia.jdbcgateway.config.Configuration;
import com.velronia.jdbcgateway.elements.NameValuePair;
import com.velronia.jdbcgateway.handlers.CancelQueryHandler;
import com.velronia.jdbcgateway.handlers.CloseConnectionHandler;
import com.velronia.jdbcgateway.handlers.ConnectHandler;
import com.velronia.jdbcgateway.handlers.FetchDataTypeHandler;
import com.velronia.jdbcgateway.handlers.FetchForeignKeysHandler;
import com.velronia.jdbcgateway.handlers.FetchPrimaryKeysHandler;
import com.velronia.jdbcgateway.handlers.FetchProcedureColumnsHandler;
import com.velronia.jdbcgateway.handlers.FetchProcedureHandler;
import com.velronia.jdbcgateway.handlers.FetchTableColumnsHandler;
import com.velronia.jdbcgateway.handlers.FetchTableIndexesHandler;
import com.velronia.jdbcgateway.handlers.FetchTablesHandler;
import com.velronia.jdbcgateway.handlers.MCloseHandler;
import com.velronia.jdbcgateway.handlers.MGetMoreResultsHandler;
import com.velronia.jdbcgateway.handlers.MPrepareQueryHandler;
import com.velronia.jdbcgateway.handlers.MRunPreparedQueryHandler;
import com.velronia.jdbcgateway.handlers.MRunQueryHandler;
import com.velronia.jdbcgateway.handlers.MetadataHandler;
import com.velronia.jdbcgateway.handlers.TransactionHandler;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.DbQueryParam;
import com.velronia.jdbcgateway.util.DriverWrapper;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class GatewayTest {  
    /**
     * Fixed port used by each test's server and by every helper socket. tearDown must stop the
     * previous server and join its thread before the next setUp can bind this port again.
     */
    private static final int port = 34500;
    private Gateway gateway;
    /**
     * Runs gateway.launch, which occupies the thread while the server runs. tearDown joins this
     * thread after terminate, so launch has to return once terminate is called or the run hangs in
     * tearDown.
     */
    private Thread serverThread;

    /**
     * Each test gets a fresh Gateway. Nothing signals when the port is bound, so the two-second
     * sleep is what gives launch time before the first socket connects; an interrupt only cuts the
     * wait short.
     */
    @Before
    public void setUp() {
        gateway = new Gateway();
        serverThread = new Thread(() -> {
            gateway.launch(port);
        });
        serverThread.start();
        try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
    }

    /**
     * Pauses one second, then stops the server and blocks without a timeout until the server
     * thread ends. Only after that is the fixed port free for the next test.
     */
    @After
    public void tearDown() {
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
        System.out.println("Tearing down");
        gateway.terminate();
        try {
        	serverThread.join();
		} catch (InterruptedException e) {
		}
    }
    
    public static byte[] readLargeFile(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024]; // 1KB buffer
            int bytesRead;

            while ((bytesRead = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends close request 16 on a new socket for the ID currently held in the statementId field.
     * It therefore acts on whichever statement the most recent query helper stored. The reply must
     * be an MCloseHandler with status 10001 and the request's identifier.
     */
    private void closeQuery(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(16);
        		packet.sessionIDOrStatus = sessionID;
        		packet.addElement(statementId);
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		// The input stream is taken only after the request is flushed, and the reply comes
        		// back on the same socket. Closing the output stream at the end of the inner try
        		// also closes the socket, so all reads have to happen inside it.
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof MCloseHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		// Matching identifiers are how each helper confirms that the reply answers its own
        		// request type.
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
			} catch (Exception e) {
				// Socket and protocol exceptions are rethrown as AssertionError so they fail the
				// calling test instead of being lost inside the helper.
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
	}
    
    /**
     * Request 4 ends the session named by sessionID, and the reply must be a
     * CloseConnectionHandler with 10001. testConnectErrors shows two consequences: the same ID can
     * connect again afterwards, and request 4 for an ID with no open session gets 10003.
     */
    private void disconnect(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(4);
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof CloseConnectionHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
	}
	/**
	 * Request 11 carries no elements and expects exactly one element back. That element equals
	 * "world" only because setCurrentDb switched the session to that database earlier in
	 * testEstablishConnection, so that call has to come first.
	 */
	private void fetchCurrentDatabaseName(long sessionID) throws IOException, UnknownHostException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
		    try (OutputStream out = socket.getOutputStream()) {
				DataPacket packet = new PacketHandlerFactory().createHandler(11);
		        packet.sessionIDOrStatus = sessionID; 
		        packet.writeToStream(out);
		        out.flush();
		        
				
		        InputStream in = socket.getInputStream();
		        DataPacket ack = DataPacket.readFromStream(in);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
		        Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
		        Assert.assertEquals(1, ack.elements.size());
		        System.out.println("Current database: " + new String(ack.elements.get(0), StandardCharsets.UTF_8));
		        Assert.assertEquals("world", ack.getElementAsString(0));
			}
		}
	}
    
    /**
     * Sends request 36 five times, each on its own socket and with session 0, so no connected
     * session is needed. Each reply must echo the identifier and carry exactly two elements, which
     * are printed as UTF-8 text.
     */
    @Test
    public void testTimeSync() {
    	try {
	    	for (int i=0; i<5; i++) {
		    	try (Socket socket = new Socket("127.0.0.1", port)) {
		    		try (OutputStream out = socket.getOutputStream()) {
				        DataPacket packet = new PacketHandlerFactory().createHandler(36);
				        packet.sessionIDOrStatus = 0;
				        packet.addElement(System.currentTimeMillis()); // A tag e.g. the client time
				        packet.writeToStream(out);
						out.flush();
							
				
					    InputStream in = socket.getInputStream();
					    DataPacket ack = DataPacket.readFromStream(in);
				        Assert.assertEquals(10001L, ack.sessionIDOrStatus);
				        Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
				        Assert.assertEquals(2, ack.elements.size());
					        System.out.println("Time: " + new String(ack.elements.get(0), StandardCharsets.UTF_8) + ", " + new String(ack.elements.get(1), StandardCharsets.UTF_8));
				    }
		    	}
	    	}
    	} catch (Exception e) {
			throw new AssertionError(e);
		}
    }
    
    /**
     * Request 10 answers with a header packet, and the driver's type list follows on the same
     * stream. Each row keeps getTypeInfo's column order shifted to zero-based indexes, as
     * testDataTypesThroughEachPlugin confirms for columns 1 and 6, so indexes 0, 5 and 7 are
     * TYPE_NAME, CREATE_PARAMS and CASE_SENSITIVE.
     */
    private void fetchDataTypes(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(10);
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchDataTypeHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		// The rows must be read from the same input stream right after the header.
        		// Metadata listings here pass false and no binary-column mask; only query rows
        		// pass a mask.
        		List<String[]> res = ack.readResultsetFromStream(in, false, null);
        		for (String[] oneType : res) {
    				System.out.println(oneType[0] + " - Params: " + oneType[5] + ", CS: " + oneType[7]);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 33 takes catalog, schema marker, table name and a text flag. fetchTables calls it in
     * both directions for every table it lists. The rows are only printed, so any row count
     * passes.
     */
    private void fetchForeignKeys(long sessionID, String tableName, boolean parent) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(33);
        		packet.addElement("SyncriTix");
        		packet.addElement("$ITS_A_NULL$");
        		packet.addElement(tableName);
        		// Elements here are strings, so the boolean travels as the text "true" or "false".
        		packet.addElement(parent+"");
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();

        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchForeignKeysHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		List<String[]> res = ack.readResultsetFromStream(in, false, null);
				System.out.println(" --- Printing foreign keys for table: " + tableName + ", parent: " + parent + " ---");
        		printResults(res);
				System.out.println(" ------------------------------------");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
	}
    
    /**
     * Sends two requests 8 on separate sockets. The first has no elements and must get a
     * MetadataHandler with 10001. The second carries "tt", and its reply elements are printed one
     * per line with no status check.
     */
    private void fetchMetaData(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(8);
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof MetadataHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );

        		// The second request opens socket2 and reuses the in variable. out2 is never
        		// closed on its own; it ends when socket2's try block closes the socket.
        		try (Socket socket2 = new Socket("127.0.0.1", port)) {
	        		OutputStream out2 = socket2.getOutputStream();
	        		packet = new PacketHandlerFactory().createHandler(8);
	        		packet.addElement("tt");
	        		packet.sessionIDOrStatus = sessionID;
	        		packet.writeToStream(out2);
	        		out2.flush();
					in = socket2.getInputStream();
	        		ack = DataPacket.readFromStream(in);
					System.out.println(" --- Printing available catalogs ---");
	        		for (byte[] bytes : ack.elements) {
	    				System.out.println(new String(bytes, StandardCharsets.UTF_8));
					}
					System.out.println(" --- Total elements: " + ack.elements.size() + " -- ");
        		}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 32 for one table of the catalog. Only a non-null row list is required, so a table
     * without a primary key still passes.
     */
    private void fetchPrimaryKeys(long sessionID, String tableName) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(32);
        		packet.addElement("SyncriTix");
        		packet.addElement("$ITS_A_NULL$");
        		packet.addElement(tableName);
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchPrimaryKeysHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		List<String[]> res = ack.readResultsetFromStream(in, false, null);
        		Assert.assertNotNull("Results is null", res);
        		
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 31 gets the exact procedure name, with catalog and schema given as the marker
     * string. Row index 3 is column 4 of JDBC's getProcedureColumns layout, COLUMN_NAME.
     */
    private void fetchProcedureColumns(long sessionID, String procedureName) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(31);
        		packet.addElement("$ITS_A_NULL$"); // Catalog
        		packet.addElement("$ITS_A_NULL$"); // Schema pattern
        		packet.addElement(procedureName);
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchProcedureColumnsHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		List<String[]> res = ack.readResultsetFromStream(in, false, null);
        		for (String[] strings : res) {
        			System.out.println("Procedure: " + procedureName + ", column: " + strings[3]);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 15 lists procedures with all three patterns given as the marker. For each row it
     * then calls fetchProcedureColumns on a new socket with index 2, PROCEDURE_NAME in JDBC's
     * getProcedures layout. The outer socket stays open while those calls run.
     */
    private void fetchProcedures(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(15);
        		packet.addElement("$ITS_A_NULL$"); // Catalog
        		packet.addElement("$ITS_A_NULL$"); // Schema pattern
        		packet.addElement("$ITS_A_NULL$"); // Procedure name pattern
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchProcedureHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		List<String[]> res = ack.readResultsetFromStream(in, false, null);
        		for (String[] strings : res) {
        			fetchProcedureColumns(sessionID, strings[2]);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 29 with the catalog, a schema marker, table pattern "company" and a column marker.
     * The rows are read off the stream and discarded, so only the header checks decide the result.
     */
    private void fetchTableColumns(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(29);
        		packet.addElement("SyncriTix");
        		packet.addElement("$ITS_A_NULL$"); // Possible schema name
        		packet.addElement("company"); // Table name pattern
        		packet.addElement("$ITS_A_NULL$"); // Column name pattern
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchTableColumnsHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		@SuppressWarnings("unused")
				List<String[]> res = ack.readResultsetFromStream(in, false, null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 30 on test_table. testEstablishConnection creates that table just before this call
     * with a two-column primary key, so there is an index to report. Only the header is checked.
     */
    private void fetchTableIndexes(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(30);
        		packet.addElement("SyncriTix");
        		packet.addElement("$ITS_A_NULL$"); // Possible schema name
        		packet.addElement("test_table"); // Table name pattern
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchTableIndexesHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		@SuppressWarnings("unused")
				List<String[]> res = ack.readResultsetFromStream(in, false, null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Request 14 lists objects of type TABLE in the catalog and requires that one row's index 2,
     * TABLE_NAME in JDBC's getTables layout, is "aaa". For every listed table it then runs the
     * primary key request and both foreign key directions, which opens three more sockets per
     * table.
     */
    private void fetchTables(long sessionID) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
        		DataPacket packet = new PacketHandlerFactory().createHandler(14);
        		packet.addElement("SyncriTix");
        		packet.addElement("$ITS_A_NULL$"); // Possible schema name
        		packet.addElement("$ITS_A_NULL$"); // Table name pattern
        		packet.addElement("TABLE");
        		packet.sessionIDOrStatus = sessionID;
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof FetchTablesHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		List<String[]> res = ack.readResultsetFromStream(in, false, null);
        		Assert.assertTrue(res.stream().anyMatch(table -> "aaa".equals(table[2])));
        		for (String[] strings : res) {
					fetchPrimaryKeys(sessionID, strings[2]);
					fetchForeignKeys(sessionID, strings[2], true);
					fetchForeignKeys(sessionID, strings[2], false);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
    /**
     * Passes a statement ID between helpers. runManualQuery, runPreparedQuery and
     * testQueryRowsInBatches set it from the server's reply; getColumnCountInResultSet and
     * closeQuery send it. JUnit creates a new instance for each test, so the field starts at 0 in
     * every test.
     */
    long statementId;
    /**
     * Requests the result set metadata of the current statement and prints each column.
     * @return the number of columns in the result set, or -1 on error
     */
    private int getColumnCountInResultSet(long sessionID, OutputStream out, InputStream in) {
    	try {
	        // Request 21 goes out on the caller's socket, so it addresses the statement the caller
	        // just ran on that same connection.
	        DataPacket packet = new PacketHandlerFactory().createHandler(21);
	        packet.sessionIDOrStatus = sessionID;
	        packet.addElement(statementId);
	        packet.writeToStream(out);
	        out.flush();
			  
	        DataPacket ack = DataPacket.readFromStream(in);
	        Assert.assertNotNull(ack);
			Assert.assertEquals(10001L, ack.sessionIDOrStatus);
			
			// Reply layout: element 0 is the column count, followed by 15 elements per column in
			// the order read below. For 4 columns that is 1 + 4 × 15 = 61 elements, and column 2's
			// fields start at index 16.
			int totalColumns = ack.getElementAsInt(0);
			// i walks the flat element list while col counts columns from 1. Every field read
			// advances i, so adding or dropping one read here shifts every later column.
			for (int i=1, col=1; col <= totalColumns; col++) {
				int columnNumber = ack.getElementAsInt(i++);
				String columnName =     ack.getElementAsString(i++);
				String autoInc =        ack.getElementAsString(i++);
				String baseTableName =  ack.getElementAsString(i++);
				String caseSensitive =  ack.getElementAsString(i++);
				String catalogName =    ack.getElementAsString(i++);
				String columnLabel =    ack.getElementAsString(i++);
				int columnDisplaySize = ack.getElementAsInt(i++);
				int columnType =        ack.getElementAsInt(i++);
				String columnTypeName = ack.getElementAsString(i++);
				int nullable =          ack.getElementAsInt(i++);
				int octetLength =       ack.getElementAsInt(i++);
				int scale =             ack.getElementAsInt(i++);
				String searchable =     ack.getElementAsString(i++);
				String updatable =      ack.getElementAsString(i++);
				
				// nullable follows ResultSetMetaData's codes, where 1 is columnNullable. Both 0
				// and 2 print as NOT NULL.
				System.out.println(columnNumber + " - " + columnName + " " + columnTypeName + "(" + columnDisplaySize + ") " + ( nullable==1 ? " NULL " : " NOT NULL ") + " S - " + searchable + " Table: " + baseTableName + " " + updatable + " " + autoInc + " " + caseSensitive + " " + catalogName + " " + columnLabel + " " + octetLength + " " + scale);
				// Types.NULL is 0, so a column whose reported type is 0 gets an extra line.
				if (columnType == Types.NULL) {
					System.out.println("Column type is 0");
				}
			}
			return totalColumns;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return -1;
    	}
    }
	
    /**
     * Request 12 with a call-escape string. The reply must hold exactly one element, the driver's
     * native form of that string, which is printed but not compared.
     */
    private void getNativeSQL(long sessionID) throws IOException, UnknownHostException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
		    try (OutputStream out = socket.getOutputStream()) {
				DataPacket packet = new PacketHandlerFactory().createHandler(12);
		        packet.addElement("{call helpme() }");
		        packet.sessionIDOrStatus = sessionID; 
		        packet.writeToStream(out);
		        out.flush();
		        
				
		        InputStream in = socket.getInputStream();
		        DataPacket ack = DataPacket.readFromStream(in);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
		        Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
		        Assert.assertEquals(1, ack.elements.size());
		        System.out.println("Navive SQL: " + new String(ack.elements.get(0), StandardCharsets.UTF_8));
			}
		}
	}
    
	/**
	 * Prints each row on its own line, with every value followed by ", ". Null values print as
	 * "null".
	 */
	private void printResults(List<String[]> results) {
		for (String[] strings : results) {
			for (String string : strings) {
				System.out.print(string + ", ");
			}				
			System.out.println();
		}		
	}
	
    /**
     * Runs one statement with request 27 and follows up on the same socket according to
     * isSuccessful. For YES it checks the reply and stores the statement ID. If there is a result
     * set, it also reads the metadata, fetches two batches of up to two rows, asks for more
     * results and cancels. For NO it only requires a status other than success, and
     * DOES_NOT_MATTER checks nothing. Every path ends with close request 16, and binaryColumns
     * goes to both row reads.
     */
    private void runManualQuery(long sessionID, String sqlQuery, YesNoDoesNotMatter isSuccessful, short[] binaryColumns) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
				DataPacket packet = new PacketHandlerFactory().createHandler(27);
        		packet.sessionIDOrStatus = sessionID;
        		packet.addElement(sqlQuery);
        		packet.writeToStream(out);
        		out.flush();
			
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		
				boolean hasResultSet = false;
        		int affectedRows = 0;
        		if (isSuccessful == YesNoDoesNotMatter.YES) {
	        		Assert.assertTrue(ack instanceof MRunQueryHandler);
					Assert.assertEquals(10001L, ack.sessionIDOrStatus);
	        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
	        		
	        		// Reply layout for request 27: element 0 is the statement ID, element 1 is 1
	        		// when there is a result set, element 2 is the affected row count and element
	        		// 3 is the warning text.
	        		statementId = ack.getElementAsLong(0);
	        		hasResultSet = ack.getElementAsInt(1) == 1;
	        		affectedRows = ack.getElementAsInt(2);
					String warning = ack.getElementAsString(3);

					System.out.println("Statement ID: " + statementId + " Affected count: " + affectedRows + ", Warning: " + warning);
					
					if (hasResultSet) {
						// Now run MRESULTSET_META_DATA_REQUEST request
						int columns = getColumnCountInResultSet(sessionID, out, in);
						
						// Fetch some data
						if (columns  > 0) {
							// Request 18 carries the statement ID and a row count of 2, and at
							// most that many rows follow the header. Two such batches cover up to
							// four rows, and a shorter table yields a short or empty second batch,
							// which the <= 2 checks allow.
							packet = new PacketHandlerFactory().createHandler(18);
			        		packet.sessionIDOrStatus = sessionID;
			        		packet.addElement(statementId);
			        		packet.addElement(2); // Fetch rows count
			        		packet.writeToStream(out);
			        		out.flush();
			        		ack = DataPacket.readFromStream(in);
							List<String[]> results = ack.readResultsetFromStream(in, false, binaryColumns);
							Assert.assertTrue(results.size() <= 2);
							System.out.println(" --- Printing data ---");
							printResults(results);
							System.out.println(" ---------------------");
							
							packet = new PacketHandlerFactory().createHandler(18);
			        		packet.sessionIDOrStatus = sessionID;
			        		packet.addElement(statementId);
			        		packet.addElement(2); // Fetch rows count
			        		packet.writeToStream(out);
			        		out.flush();
			        		ack = DataPacket.readFromStream(in);
							results = ack.readResultsetFromStream(in, false, binaryColumns);
							Assert.assertTrue(results.size() <= 2);
							System.out.println(" --- Printing data ---");
							printResults(results);
							System.out.println(" ---------------------");

			        		// Once request 22 reports no further result set, the rows are closed;
			        		// testQueryRowsInBatches shows that a later fetch then ends the
			        		// connection. That is why nothing is fetched after this request.
			        		packet = new PacketHandlerFactory().createHandler(22);
			        		packet.sessionIDOrStatus = sessionID;
			        		packet.addElement(statementId);
			        		packet.writeToStream(out);
			        		out.flush();
			        		ack = DataPacket.readFromStream(in);
				        	Assert.assertTrue(ack instanceof MGetMoreResultsHandler);
							Assert.assertEquals(10001L, ack.sessionIDOrStatus);
			        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
			        		
			        		Assert.assertEquals(0, ack.getElementAsInt(0)); // No more resultsets
			        		Assert.assertEquals(null, ack.getElementAsString(1)); // Not catalog name
			        		
			        		// Request for dropping the statement and the result set
			        		packet = new PacketHandlerFactory().createHandler(34);
			        		// The cancel goes on the same socket and must return a
			        		// CancelQueryHandler. The close after it still has to succeed for the
			        		// same ID.
			        		packet.sessionIDOrStatus = sessionID;
			        		packet.addElement(statementId);
			        		packet.writeToStream(out);
			        		out.flush();
			        		ack = DataPacket.readFromStream(in);
			        		Assert.assertTrue(ack instanceof CancelQueryHandler);
							Assert.assertEquals(10001L, ack.sessionIDOrStatus);
			        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
						}
					}
        		} else if (isSuccessful == YesNoDoesNotMatter.NO) {
        			// For NO, only the status is checked, and it must be anything but 10001. The
        			// reply elements are printed as error text, and the statementId field keeps
        			// the value an earlier call set.
        			Assert.assertNotEquals(10001L, ack.sessionIDOrStatus);
        			for (byte[] errMsg : ack.elements) {
        				System.out.println("Error: " + new String(errMsg, StandardCharsets.UTF_8));
        			}
        		}
        		
        		// For YES, NO and DOES_NOT_MATTER, we close the query resources
				packet = new PacketHandlerFactory().createHandler(16);
				// This close runs on every path and sends the statementId field, which only the
				// YES branch updates. After NO or DOES_NOT_MATTER it therefore names the statement
				// of an earlier call, and 10001 is still expected.
				packet.sessionIDOrStatus = sessionID;
        		packet.addElement(statementId);
        		packet.writeToStream(out);
        		out.flush();
				
        		ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof MCloseHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
	/**
	 * Prepares sqlQuery with request 24, sending the SQL, the parameter count and each parameter's
	 * bytes. If the reply reports no result set, it executes with request 26, resending the
	 * parameters, then checks the OUT value and reads the rows that follow. Otherwise it reads the
	 * metadata and one batch of up to two rows. Either way it closes the statement with 16 on the
	 * same socket.
	 */
	private void runPreparedQuery(long sessionID, String sqlQuery, List<DbQueryParam> params) {
    	try (Socket socket = new Socket("127.0.0.1", port)) {
    		try (OutputStream out = socket.getOutputStream()) {
				DataPacket packet = new PacketHandlerFactory().createHandler(24);
        		packet.sessionIDOrStatus = sessionID;

        		packet.addElement(sqlQuery);
        		// The count comes before the serialized parameters, and each parameter takes one
        		// element.
        		packet.addElement(params.size());
        		for (int i=0; i<params.size(); i++) {
	        		packet.addElement(params.get(i).toBytes());
				}
        		packet.writeToStream(out);
        		out.flush();
			
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof MPrepareQueryHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		// Same reply layout as request 27, except that the affected count is read as a
        		// long.
        		statementId = ack.getElementAsLong(0);

        		boolean hasResultSet = ack.getElementAsInt(1) == 1;
				long affectedRows = ack.getElementAsLong(2);
				String warning = ack.getElementAsString(3);

				System.out.println("Statement ID: " + statementId + " Affected count: " + affectedRows + ", Warning: " + warning);
				
					if (!hasResultSet) { // Execute
						// The following does not require a getColumnCountInResultSet(sessionID, out, in);
						
						packet = new PacketHandlerFactory().createHandler(26);
		        		packet.sessionIDOrStatus = sessionID;
		        		packet.addElement(statementId);
		        		packet.addElement(params.size());
		        		for (int i=0; i<params.size(); i++) {
			        		packet.addElement(params.get(i).toBytes());
						}
		        		packet.writeToStream(out);
		        		out.flush();

						ack = DataPacket.readFromStream(in);
		        		Assert.assertNotNull(ack);
		        		Assert.assertTrue(ack instanceof MRunPreparedQueryHandler);
		        		

		        		// Exactly five elements are expected. Element 4 is parsed with
		        		// DbQueryParam's byte-array constructor, and its data field is compared as
		        		// text; with IN value "5" it must be "10".
		        		Assert.assertEquals(5, ack.elements.size());
		        		// TestProcedure sets its OUT parameter to twice the IN value
		        		Assert.assertEquals("10", new DbQueryParam(ack.elements.get(4)).data);
		        		// A 21-slot mask with slot 3 set marks the fourth column as binary. Slots
		        		// are zero-based column positions, as the {0, 0, 0, 1} mask and the photo
		        		// check in testQueryRowsInBatches show.
		        		short[] blobColumns = new short[21];
		        		blobColumns[3] = 1;
						List<String[]> results = ack.readResultsetFromStream(in, true, blobColumns);
		        		
						System.out.println(" --- Printing data ---");
						printResults(results);
						System.out.println(" ---------------------");
					} else {
						// With a result set, the flow matches runManualQuery: metadata on this
						// socket, then one fetch of up to two rows with no binary mask.
						int columns = getColumnCountInResultSet(sessionID, out, in);
						// Fetch some data
						if (columns  > 0) {
							packet = new PacketHandlerFactory().createHandler(18);
			        		packet.sessionIDOrStatus = sessionID;
			        		packet.addElement(statementId);
			        		packet.addElement(2); // Fetch rows count
			        		packet.writeToStream(out);
			        		out.flush();
			        		ack = DataPacket.readFromStream(in);
							List<String[]> results = ack.readResultsetFromStream(in, false, null);
							Assert.assertTrue(results.size() <= 2);
							System.out.println(" --- Printing data ---");
							printResults(results);
							System.out.println(" ---------------------");
						}
					}
        		
				// Closes the statement this method stored, on both branches.
				packet = new PacketHandlerFactory().createHandler(16);
				packet.sessionIDOrStatus = sessionID;
        		packet.addElement(statementId);
        		packet.writeToStream(out);
        		out.flush();
				
        		ack = DataPacket.readFromStream(in);
        		Assert.assertNotNull(ack);
        		Assert.assertTrue(ack instanceof MCloseHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
    
	/** An IN parameter; with a file name, its value is read from that file */
	private static DbQueryParam inParam(int dataType, String data, String fileName) {
		DbQueryParam param = new DbQueryParam();
		param.dataType = dataType;
		param.data = data;
		// A null data value sets dataIsNull, which is how runPreparedInsert sends a NULL DATE.
		param.dataIsNull = data == null;
		// procColType 1 matches DatabaseMetaData.procedureColumnIn. The OUT parameter in
		// testPreparedQueries uses 4.
		param.procColType = 1;
		// parameterOptions is either 0 or 1. With a file name, data may be null, as in the
		// missing-file case of runPreparedInsert.
		param.parameterOptions = fileName == null ? 0 : 1;
		param.fileName = fileName;
		return param;
	}

	/** Sends request 24 (with the SQL) or 26 (with the statement ID) and its parameters */
	private static DataPacket sendWithParams(Socket socket, int id, long sessionID, String sqlOrStatementID, DbQueryParam... params) throws IOException {
		// The SQL or statement ID goes first, then the count, then one element per parameter, so
		// requests 24 and 26 share this layout. The reply is read from the same socket, so several
		// calls can share one connection.
		DataPacket packet = new PacketHandlerFactory().createHandler(id);
		packet.sessionIDOrStatus = sessionID;
		packet.addElement(sqlOrStatementID);
		packet.addElement(params.length);
		for (DbQueryParam param : params) {
			packet.addElement(param.toBytes());
		}
		packet.writeToStream(socket.getOutputStream());
		return DataPacket.readFromStream(socket.getInputStream());
	}

	/**
	 * A null DATE is stored as NULL; a parameter that cannot be set and an unknown statement give a
	 * user error.
	 */
	private void runPreparedInsert(long sessionID) throws Exception {
		// Takes the server's own JDBC connection for this session, which works because the Gateway
		// runs in this JVM. It is used only to check and delete the row that the requests write.
		Connection dbConn = ActiveSessions.getInstance().getSession(sessionID).getDbConn();
		DbQueryParam id = inParam(Types.INTEGER, "100", null);
		DbQueryParam info = inParam(Types.VARCHAR, "no date", null);
		DbQueryParam date = inParam(Types.DATE, null, null);
		try (Socket socket = new Socket("127.0.0.1", port);
				PreparedStatement select = dbConn.prepareStatement("select info, dob from aaa where id = ?")) {
			// Element 0 of the prepare reply is the statement ID. It is read as text here and sent
			// back as text in the later requests on this socket.
			String stmtID = sendWithParams(socket, 24, sessionID, "insert into aaa (id, info, dob) values (?, ?, ?)", id, info, date).getElementAsString(0);
			// Executing with a null DATE parameter must succeed. The direct select then finds row
			// 100 with its info text and a null date.
			Assert.assertEquals(10001L, sendWithParams(socket, 26, sessionID, stmtID, id, info, date).sessionIDOrStatus);
			select.setInt(1, 100);
			try (ResultSet rs = select.executeQuery()) {
				Assert.assertTrue(rs.next());
				Assert.assertEquals("no date", rs.getString(1));
				Assert.assertNull(rs.getDate(2));
			}

			DbQueryParam missingFile = inParam(Types.VARCHAR, null, "TestData/no-such-file.txt");
			// A file-backed parameter whose file does not exist gets 10003. So does request 26 for
			// statement "12345" with no parameters. The close that follows still returns 10001, so
			// the statement survives both errors.
			Assert.assertEquals(10003L, sendWithParams(socket, 26, sessionID, stmtID, id, missingFile, date).sessionIDOrStatus);
			Assert.assertEquals(10003L, sendWithParams(socket, 26, sessionID, "12345").sessionIDOrStatus);
			Assert.assertEquals(10001L, send(socket, 16, sessionID, stmtID).sessionIDOrStatus);
		} finally {
			// The delete runs in finally, even after a failed assert, so a failed run does not
			// leave row 100 behind.
			try (PreparedStatement delete = dbConn.prepareStatement("delete from aaa where id = ?")) {
				delete.setInt(1, 100);
				delete.execute();
			}
		}
	}

    /**
     * Connects over its own socket with request 3, runs the procedure call through
     * runPreparedQuery with one IN and one OUT parameter, then runs runPreparedInsert and
     * disconnects. Those helpers open their own sockets, so only the session ID links them to this
     * connection.
     */
    @Test
    public void testPreparedQueries() {
    	
        	String sqlQuery = "{call TestProcedure(?, ?)}";
        
        	try (Socket socket = new Socket("127.0.0.1", port)) {
        		try (OutputStream out = socket.getOutputStream()) {
        					        
                    // Connect to a test database (update with your DB details)
            		long sessionID = System.currentTimeMillis(); 
                    
                    String driverJarPath = "TestData/mysql.jar";
                    byte[] driverName = "com.mysql.cj.jdbc.Driver".getBytes(StandardCharsets.UTF_8);
        		    String urlPattern = "jdbc:mysql://localhost:3306/SyncriTix";
        		    
                    byte[] username = "testuser".getBytes(StandardCharsets.UTF_8);
                    byte[] password = "password".getBytes(StandardCharsets.UTF_8);
                    
					// Connect elements in order: driver jar path, driver class, JDBC URL, user and
					// password. testConnectErrors shows that sending only the first two gets 10004
					// and that the password may be left out.
					DataPacket packet = new PacketHandlerFactory().createHandler(3);
					packet.sessionIDOrStatus = sessionID;
					packet.addElement(driverJarPath.getBytes(StandardCharsets.UTF_8));
					packet.addElement(driverName);
					packet.addElement(urlPattern.getBytes(StandardCharsets.UTF_8));
					packet.addElement(username);
					packet.addElement(password);
					packet.writeToStream(out);
					out.flush();
				
					InputStream in = socket.getInputStream();
					DataPacket ack = DataPacket.readFromStream(in);
					Assert.assertTrue(ack instanceof ConnectHandler);
					Assert.assertEquals(10001L, ack.sessionIDOrStatus);
					Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );

					List<DbQueryParam> params = new ArrayList<>();
					DbQueryParam param = new DbQueryParam();
	        		param.data = "5";
	        		param.dataIsNull = false;
	        		param.dataType = Types.VARCHAR;
	        		param.parameterOptions = 0;
	        		param.procColType = 1;
	        		params.add(param);

	        		param = new DbQueryParam();
	        		param.data = "2";
	        		param.dataIsNull = false;
	        		param.dataType = Types.VARCHAR;
	        		param.parameterOptions = 0;
	        		// procColType 4 matches DatabaseMetaData.procedureColumnOut, which makes this
	        		// the OUT parameter whose returned value runPreparedQuery checks. Its data is
	        		// still sent with the request.
	        		param.procColType = 4;
	        		params.add(param);
					runPreparedQuery(sessionID, sqlQuery, params);
					runPreparedInsert(sessionID);
	
					disconnect(sessionID);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			} catch (Exception e2) {
	    		throw new AssertionError(e2);
	    	}
		    
	}

    /**
     * One long scenario on a single session: a select on aaa with column 4 read as binary, a
     * statement that must fail, then drop, create, insert, select and drop on test_table. After
     * that come the metadata requests, the database switch, the transaction requests and the
     * disconnect. Later steps depend on earlier ones, for example fetchTableIndexes needs
     * test_table and fetchCurrentDatabaseName needs setCurrentDb.
     */
    @Test
    public void testEstablishConnection() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            try (OutputStream out = socket.getOutputStream()) {
		        // Connect to a test database (update with your DB details)
        		long sessionID = System.currentTimeMillis(); 
                    
                String driverJarPath = "TestData/mysql.jar";
                byte[] driverName = "com.mysql.cj.jdbc.Driver".getBytes(StandardCharsets.UTF_8);
        		String urlPattern = "jdbc:mysql://localhost:3306/SyncriTix";
        		    
                byte[] username = "testuser".getBytes(StandardCharsets.UTF_8);
                byte[] password = "password".getBytes(StandardCharsets.UTF_8);
                
				DataPacket packet = new PacketHandlerFactory().createHandler(3);
				packet.sessionIDOrStatus = sessionID;
				packet.addElement(driverJarPath.getBytes(StandardCharsets.UTF_8));
				packet.addElement(driverName);
				packet.addElement(urlPattern.getBytes(StandardCharsets.UTF_8));
				packet.addElement(username);
				packet.addElement(password);
				packet.writeToStream(out);
				out.flush();
				
                InputStream in = socket.getInputStream();
                DataPacket ack = DataPacket.readFromStream(in);
				Assert.assertTrue(ack instanceof ConnectHandler);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
				Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
				
				        		
				short[] blobColumns = new short[21];
				blobColumns[3] = 1;

				String sqlQuery = "select * from aaa";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.YES, blobColumns);
		        
				sqlQuery = "abcd";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.NO, null);
		        
				// The first drop uses DOES_NOT_MATTER, so it removes a table left over from an
				// earlier run without failing when the table is absent.
				sqlQuery = "drop table test_table";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.DOES_NOT_MATTER, null);

				// The two-column primary key gives fetchTableIndexes an index to list.
				sqlQuery = "create table test_table (id int, seqNo int, name varchar(100), primary key(id, seqNo) )";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.YES, null);
				fetchTableIndexes(sessionID);
		        
				sqlQuery = "insert into test_table values (1, 1, 'Alice')";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.YES, null);

				closeQuery(sessionID);
		        
				sqlQuery = "select * from test_table";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.YES, null);
				closeQuery(sessionID);

				sqlQuery = "drop table test_table";
				runManualQuery(sessionID, sqlQuery, YesNoDoesNotMatter.YES, null);
				closeQuery(sessionID);

				if (System.currentTimeMillis() == 0) { // Disconnect without running the other metadata collection statements
					disconnect(sessionID);
					return;
				}
		        
				fetchTableColumns(sessionID);
		        
				fetchProcedures(sessionID);
				fetchTables(sessionID);

				setCurrentDb(sessionID);

				getNativeSQL(sessionID);

				fetchCurrentDatabaseName(sessionID);

				fetchMetaData(sessionID);
				fetchDataTypes(sessionID);
				// Transaction request 9 is sent with "M", "C" and "A" in turn. Each counts as
				// success either as a TransactionHandler reply or with status 10001.
				Assert.assertTrue(sendTransactionRequest(sessionID, "M"));
				Assert.assertTrue(sendTransactionRequest(sessionID, "C"));
				Assert.assertTrue(sendTransactionRequest(sessionID, "A"));
				disconnect(sessionID);
            } catch (Exception e) {
				throw new AssertionError(e);
			}
		} catch (Exception e2) {
    		throw new AssertionError(e2);
    	}
    }
	
	/**
	 * Returns true for any TransactionHandler reply, whatever its status. Otherwise it prints the
	 * elements as error text and returns whether the status is 10001. Exceptions are printed and
	 * give false, but a null reply fails through assertNotNull, whose Error these catches do not
	 * stop.
	 */
	private boolean sendTransactionRequest(long sessionID, String requestChar)  {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            try (OutputStream out = socket.getOutputStream()) {
				DataPacket packet = new PacketHandlerFactory().createHandler(9);
    	        packet.sessionIDOrStatus = sessionID;
    	        
    			packet.addElement(requestChar);
    	        packet.writeToStream(out);
    	        out.flush();
				
                InputStream in = socket.getInputStream();
                DataPacket ack = DataPacket.readFromStream(in);
				Assert.assertNotNull(ack);
				if (ack instanceof TransactionHandler) {
					return true;
				}
				
				for (byte[] oneError : ack.elements) {
					System.out.println(new String(oneError, StandardCharsets.UTF_8));
				}
				
				return 10001L == ack.sessionIDOrStatus;
            } catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} catch (Exception e2) {
    		e2.printStackTrace();
	    	return false;
    	}
	}

	/**
	 * Sends two requests 13 on separate sockets. Switching to "invalidDb" must give status 10002
	 * with four elements, and the first is printed as the message. Switching to "world" must then
	 * succeed and return one element, which fetchCurrentDatabaseName later relies on.
	 */
	private void setCurrentDb(long sessionID) throws IOException, UnknownHostException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
            try (OutputStream out = socket.getOutputStream()) {
            	DataPacket packet = new PacketHandlerFactory().createHandler(13);
        		
        		// This following call must fail
        		packet.addElement("invalidDb");
        		
            	packet.sessionIDOrStatus = sessionID; 
            	packet.writeToStream(out);
            	out.flush();
            	
			
			   	InputStream in = socket.getInputStream();
			   	DataPacket ack = DataPacket.readFromStream(in);
			   	Assert.assertEquals(10002L, ack.sessionIDOrStatus);
			   	Assert.assertEquals(4, ack.elements.size());
			   	System.out.println("Error:" + ack.getElementAsString(0));
			}
		}

		
		try (Socket socket = new Socket("127.0.0.1", port)) {
		    try (OutputStream out = socket.getOutputStream()) {
		    	DataPacket packet = new PacketHandlerFactory().createHandler(13);
		    	packet.addElement("world");
        		
		    	packet.sessionIDOrStatus = sessionID; 
		    	packet.writeToStream(out);
		    	out.flush();
        		
			
	        	InputStream in = socket.getInputStream();
				DataPacket ack = DataPacket.readFromStream(in);
				Assert.assertEquals(10001L, ack.sessionIDOrStatus);
	        	Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
	        	Assert.assertEquals(1, ack.elements.size());
	        	System.out.println("Current DB:" + ack.getElementAsString(0));
			}
		}
	}
	
	@Test
	public void testMsSqlServer() {
		// Calls ConnectHandler.handle directly in this thread, with no socket, loading the driver
		// class from target/test-classes. It then uses the session's JDBC connection from
		// ActiveSessions under ID 1, the same ID testPostgres uses.
		ConnectHandler connHandler = new ConnectHandler();
		connHandler.sessionIDOrStatus = 1;
        connHandler.addElement("target/test-classes".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("sqlserverstandin.SqlServerStandInDriver".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("jdbc:sqlserver://localhost:1433;databaseName=Customers;encrypt=false".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("testuser".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("password".getBytes(StandardCharsets.UTF_8));
        
        DataPacket ack = connHandler.handle();
        Assert.assertNotNull(ack);
        
        SessionData sessionData = ActiveSessions.getInstance().getSession(1);
        Assert.assertNotNull(sessionData);
        try {
	        String[] tableTypes = new String[] {"TABLE"};
        	// A null table name pattern lists every TABLE in the dbo schema. A null result set is
        	// tolerated and simply skipped.
        	ResultSet rs = sessionData.getDbConn().getMetaData().getTables("Customers", "dbo", null, tableTypes);
        	if (rs != null) {
        		int columns = rs.getMetaData().getColumnCount();
        		while (rs.next()) {
        			for (int i = 1; i <= columns; i++) {
        				System.out.print(rs.getString(i) + ", ");
					}
        			System.out.println();
				}
        	}
		} catch (SQLException e) {
			throw new AssertionError(e);
		}
        
        // Closing the connection also closes every statement made on it, on every path
        try (Connection dbConn = sessionData.getDbConn()) {
            String sql = "create table everytype(id int, info varchar(100), dob datetime, photo image) ";
            sessionData.getDbConn().createStatement().execute(sql);
        	
	        sql = "insert into everytype values (?, ?, ?, ?)";
	        // prepareCall returns a CallableStatement, which extends PreparedStatement, so the
	        // plain parameter setters work on it.
	        PreparedStatement stmt = sessionData.getDbConn().prepareCall(sql);
	
	        // Every value except the blob is bound as a string. The getInt(1) == 1 check below
	        // therefore relies on the driver converting the text.
	        stmt.setString(1, "1");
	        stmt.setString(2, "Alice");
	        stmt.setString(3, "2025-03-10 10:01:02.123");
	        stmt.setBlob(4, new FileInputStream("TestData/Photo.jpg"));
	        stmt.execute();
	        stmt.close();
        
	        sql = "select * from everytype";
	        Statement stmt2 = sessionData.getDbConn().createStatement();
	        // execute returns true only when the first result is a result set, so the row checks
	        // run only in that case.
	        if (stmt2.execute(sql)) {
	        	ResultSet rs = stmt2.getResultSet();
	            Assert.assertNotNull(rs);
	            
	            Assert.assertTrue(rs.next());
	            Assert.assertEquals(1, rs.getInt(1));
	            Assert.assertEquals("Alice", rs.getString(2));
	            Assert.assertNotNull(rs.getDate(3));
	            Assert.assertNotNull(rs.getBlob(4));
	            System.out.println("The date: " + rs.getString(3));
	            rs.close();
	        }
	        stmt2.close();
	        
	        
            sql = "drop table everytype";
            sessionData.getDbConn().createStatement().execute(sql);
		} catch (Exception e) {
			// Any JDBC or I/O failure, including a create on a table that already exists, becomes
			// a test failure carrying the exception message.
			Assert.fail(e.getMessage());
		}
   	}
	
	@Test
	public void testPostgres() {
		// Same flow as testMsSqlServer, through a PostgreSQL driver jar and on session ID 1, but
		// without the image column.
		ConnectHandler connHandler = new ConnectHandler();
		connHandler.sessionIDOrStatus = 1;
        connHandler.addElement("TestData/postgresql-42.7.5.jar".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("org.postgresql.Driver".getBytes(StandardCharsets.UTF_8));
        // stringtype=unspecified makes the PostgreSQL driver send setString values untyped. That
        // lets "1" bind to the int column and the timestamp text bind to timestamptz below.
        connHandler.addElement("jdbc:postgresql://localhost:5432/postgres?stringtype=unspecified".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("postgres".getBytes(StandardCharsets.UTF_8));
        connHandler.addElement("password".getBytes(StandardCharsets.UTF_8));
        
        DataPacket ack = connHandler.handle();
        Assert.assertNotNull(ack);
        
        SessionData sessionData = ActiveSessions.getInstance().getSession(1);
        Assert.assertNotNull(sessionData);
        try {
	        String[] tableTypes = new String[] {"TABLE"};
        	ResultSet rs = sessionData.getDbConn().getMetaData().getTables("postgres", "public", null, tableTypes);
        	if (rs != null) {
        		int columns = rs.getMetaData().getColumnCount();
        		while (rs.next()) {
        			for (int i = 1; i <= columns; i++) {
        				System.out.print(rs.getString(i) + ", ");
					}
        			System.out.println();
				}
        	}
		} catch (SQLException e) {
			throw new AssertionError(e);
		}
        
        // Closing the connection also closes every statement made on it, on every path
        try (Connection dbConn = sessionData.getDbConn()) {
            String sql = "create table everytype(id int, info varchar(100), dob timestamptz) ";
            sessionData.getDbConn().createStatement().execute(sql);
        	
	        sql = "insert into everytype values (?, ?, ?)";
	        PreparedStatement stmt = sessionData.getDbConn().prepareCall(sql);
	
	        stmt.setString(1, "1");
	        stmt.setString(2, "Alice");
	        stmt.setString(3, "2025-03-10 10:01:02.123");
	        stmt.execute();
	        stmt.close();
        
	        sql = "select * from everytype";
	        Statement stmt2 = sessionData.getDbConn().createStatement();
	        if (stmt2.execute(sql)) {
	        	ResultSet rs = stmt2.getResultSet();
	            Assert.assertNotNull(rs);
	            
	            Assert.assertTrue(rs.next());
	            Assert.assertEquals(1, rs.getInt(1));
	            Assert.assertEquals("Alice", rs.getString(2));
	            Assert.assertNotNull(rs.getDate(3));
	            System.out.println("The date: " + rs.getString(3));
	            rs.close();
	        }
	        stmt2.close();
	        
            sql = "drop table everytype";
            sessionData.getDbConn().createStatement().execute(sql);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testServer() throws IOException {
		sendLargeFile();
		sendEcho();// Send few messahes
		sendPing();
   	}
    
    @Test
    public void readWriteLargeDataFromDb() {
        	
    	long sessionID = System.currentTimeMillis(); 
	    // Connects by calling ConnectHandler.handle in this thread with a clock-based session ID,
	    // then works on aaa directly through that session's JDBC connection. It clears the table,
	    // inserts three rows with one reused statement and prints each row with its blob length or
	    // null.
	    ConnectHandler connHandler = new ConnectHandler();
	    connHandler.sessionIDOrStatus = sessionID;
	
	    String driverJarPath = "TestData/mysql.jar";
	    String driverName = "com.mysql.cj.jdbc.Driver";
	    String urlPattern = "jdbc:mysql://localhost:3306/SyncriTix";
	    
	    byte[] username = "testuser".getBytes(StandardCharsets.UTF_8);
	    byte[] password = "password".getBytes(StandardCharsets.UTF_8);
	    
	    connHandler.addElement(driverJarPath.getBytes(StandardCharsets.UTF_8));
	    connHandler.addElement(driverName.getBytes(StandardCharsets.UTF_8));
	    connHandler.addElement(urlPattern.getBytes(StandardCharsets.UTF_8));
	    connHandler.addElement(username);
	    connHandler.addElement(password);
	    		    
	    DataPacket res = connHandler.handle();
	    Assert.assertTrue(res instanceof ConnectHandler);
	
	    Assert.assertEquals(10001L, res.sessionIDOrStatus);
    	Connection dbConn = ActiveSessions.getInstance().getSession(sessionID).getDbConn();
    	// Closing the connection also closes its statements and result sets, on every path
    	try (dbConn; InputStream fin = new FileInputStream("TestData/Photo.jpg")) {
            String sql = "delete from aaa";
            dbConn.createStatement().execute(sql);
            
            sql = "insert into aaa (id, info, dob, photo) values (?, ?, ?, ?)";
            PreparedStatement stmt = dbConn.prepareCall(sql);
            
            // A statement keeps its parameter values between executions, so each row sets all four
            // parameters before execute.
            stmt.setInt(1, 1);
            stmt.setString(2, "Alice");
            stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            stmt.setBlob(4, fin);  // Attempting to write a blob
            stmt.execute();
            
            stmt.setInt(1, 2);
            stmt.setString(2, "Jack");
            stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            // setString with null binds SQL NULL to the photo column.
            stmt.setString(4, null);  // Attempting to write null at the end
            stmt.execute();
            
            stmt.setInt(1, 3);
            stmt.setString(2, "John");
            stmt.setDate(3, null);
            stmt.setString(4, null);  
            stmt.execute();

            // Now read all the data back
            sql = "select * from aaa";
            ResultSet rs = dbConn.createStatement().executeQuery(sql);
            
            
            while (rs.next()) {
                Blob blob = rs.getBlob(4);
	            // getBlob returns null for a NULL column, which is why the length is read only
	            // when blob is present.
	            System.out.println("ID: " + rs.getInt(1) + " Info: "+ rs.getString(2) +" DOB: "+ rs.getDate(3) + " Photo: " + ((blob==null) ? "null" : blob.length()   ));
			}
            
            
            dbConn.close();
            
		} catch (Exception e1) {
			throw new AssertionError(e1);
		}
	}

	/**
	 * Request 2 with session 2222, which no test connects, still gets 10001 and exactly five
	 * elements. Each element is decoded as a NameValuePair and printed.
	 */
	private void sendPing() throws IOException, UnknownHostException {
	  try (Socket socket = new Socket("127.0.0.1", port)) {
		  try (OutputStream out = socket.getOutputStream()) {
	          DataPacket packet = new PacketHandlerFactory().createHandler(2);
	          packet.sessionIDOrStatus = 2222; // A fake session
			  packet.writeToStream(out);
			  out.flush();
				
			  InputStream in = socket.getInputStream();
			  DataPacket ack = DataPacket.readFromStream(in);
			  Assert.assertEquals(10001L, ack.sessionIDOrStatus);
			  Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
			  Assert.assertEquals(5, ack.getElements().size());
			  
			  for (byte[] data : ack.elements) {
				  NameValuePair nvp = new NameValuePair(data);
				  System.out.println(nvp.name + " : " + nvp.value);
			  }
			}
		}
	}

	private void sendEcho() throws IOException, UnknownHostException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
		    try (OutputStream out = socket.getOutputStream()) {
				// Request 1 has no session ID set and must return the same two elements, compared
				// as text.
				DataPacket packet = new PacketHandlerFactory().createHandler(1);
        		packet.addElement("test".getBytes(StandardCharsets.UTF_8));
				packet.addElement("Hello world".getBytes(StandardCharsets.UTF_8));
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		Assert.assertEquals(new String(packet.getElements().get(0)), new String(ack.getElements().get(0)));
        		Assert.assertEquals(new String(packet.getElements().get(1)), new String(ack.getElements().get(1)));
			}
		}
	}
	private void sendLargeFile() throws IOException, UnknownHostException {		
		try (Socket socket = new Socket("127.0.0.1", port)) {
		    try (OutputStream out = socket.getOutputStream()) {
		    	// One element of 30 × 1024 × 1024 = 31,457,280 zero bytes. Only the returned
		    	// length is compared, so the packet format has to carry an element this large in
		    	// both directions.
		    	byte[] data = new byte[30 * 1024 * 1024];
				DataPacket packet = new PacketHandlerFactory().createHandler(1);
        		packet.addElement(data);
        		packet.writeToStream(out);
        		out.flush();
        		
				
        		InputStream in = socket.getInputStream();
        		DataPacket ack = DataPacket.readFromStream(in);
        		Assert.assertEquals(10001L, ack.sessionIDOrStatus);
        		Assert.assertEquals(packet.getUniqueIdentifier(), ack.getUniqueIdentifier() );
        		Assert.assertEquals(data.length, ack.getElements().get(0).length);
			}
		}
	}

	/**
	 * Shared by the connect helpers. This URL names the same catalog that the metadata helpers
	 * pass as their first element.
	 */
	private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/SyncriTix";
	private static final String POSTGRES_URL = "jdbc:postgresql://localhost:5432/postgres?stringtype=unspecified";

	/**
	 * Sends one request on the socket and reads the reply packet. A streamed reply's rows follow
	 * on the socket's input stream.
	 */
	private static DataPacket send(Socket socket, int id, long sessionID, String... elements) throws IOException {
		// Every element is sent as a string, so statement IDs and row counts travel as their
		// decimal text.
		DataPacket packet = new PacketHandlerFactory().createHandler(id);
		packet.sessionIDOrStatus = sessionID;
		for (String element : elements) {
			packet.addElement(element);
		}
		packet.writeToStream(socket.getOutputStream());
		return DataPacket.readFromStream(socket.getInputStream());
	}

	/** Sends one request on a socket of its own */
	private static DataPacket send(int id, long sessionID, String... elements) throws IOException {
		// The socket closes right after the reply packet is read. This overload therefore only
		// suits requests with no rows following the reply.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return send(socket, id, sessionID, elements);
		}
	}

	/** Opens a session through the connect request and checks that it succeeded */
	private static void connect(long sessionID, String jar, String driver, String url, String user) throws IOException {
		// The password is fixed, and the element order matches the connect request built by hand
		// in testPreparedQueries.
		Assert.assertEquals(10001L, send(3, sessionID, jar, driver, url, user, "password").sessionIDOrStatus);
	}

	private static void connectToMySql(long sessionID) throws IOException {
		connect(sessionID, "TestData/mysql.jar", "com.mysql.cj.jdbc.Driver", MYSQL_URL, "testuser");
	}

	/** Connects to the SQL Server stand-in of stubs/, on a database of the given name */
	private static void connectToSqlServer(long sessionID, String databaseName) throws IOException {
		// The database name is spliced into the URL. testSqlServerCloseCancelsPendingRows passes
		// "Cancel" and testDataTypesThroughEachPlugin passes "DataTypes".
		connect(sessionID, "target/test-classes", "sqlserverstandin.SqlServerStandInDriver",
				"jdbc:sqlserver://localhost:1433;databaseName=" + databaseName + ";encrypt=false", "testuser");
	}

	@Test
	public void testDriverInfo() throws IOException {
		// Request 35 with session 0 needs no connection. Each reply element is text with three
		// |-separated fields, starting with the driver class name.
		DataPacket ack = send(35, 0, "TestData/mysql.jar");
		Assert.assertEquals(10001L, ack.sessionIDOrStatus);
		List<String> drivers = new ArrayList<>();
		for (int i = 0; i < ack.elements.size(); i++) {
			drivers.add(ack.getElementAsString(i));
		}
		// Sorting first means the comparison does not depend on the order in which the server
		// lists the drivers.
		drivers.sort(null);
		Assert.assertEquals(List.of("com.mysql.cj.jdbc.Driver|8.0|false", "com.mysql.cj.jdbc.NonRegisteringDriver|8.0|false",
				"com.mysql.jdbc.Driver|8.0|false"), drivers);

		// A class that implements Driver but has no public no-argument constructor is not listed
		ack = send(35, 0, "TestData/db2jcc4.jar");
		// For the second jar only one entry's class-name prefix is checked, so its other fields
		// and entries may vary.
		Assert.assertEquals(10001L, ack.sessionIDOrStatus);
		Assert.assertTrue(ack.getElements().stream()
				.anyMatch(driver -> new String(driver, StandardCharsets.UTF_8).startsWith("com.ibm.db2.jcc.DB2Driver|")));

		// A jar path that does not exist gets 10003.
		Assert.assertEquals(10003L, send(35, 0, "TestData/no-such.jar").sessionIDOrStatus);
	}

	@Test
	public void testSysInfo() throws IOException {
		// Request 37 needs no session. Element 0 holds name=value lines ending in CR LF, and
		// because the server runs in this JVM its java.version equals this test's.
		DataPacket ack = send(37, 0);
		Assert.assertEquals(10001L, ack.sessionIDOrStatus);
		Assert.assertTrue(ack.getElementAsString(0).contains("java.version=" + System.getProperty("java.version") + "\r\n"));
	}

	@Test
	public void testUnknownRequest() throws IOException {
		// Request 17 sent with session 5 gets a reply with status -1 that still echoes 17 as its
		// identifier.
		DataPacket ack = send(17, 5);
		Assert.assertEquals(-1L, ack.sessionIDOrStatus);
		Assert.assertEquals(17, ack.getUniqueIdentifier());
	}

	/** The driver wrappers that DriverManager holds */
	private static long driverWrappers() {
		// Collections.list copies DriverManager's enumeration. Only DriverWrapper instances are
		// counted, so drivers already on the test classpath do not change the number.
		return Collections.list(DriverManager.getDrivers()).stream().filter(driver -> driver instanceof DriverWrapper).count();
	}

	@Test
	public void testConnectErrors() throws IOException {
		// Sends a series of bad connects on one session ID, checks the log, then connects and
		// disconnects properly. The wrapper count must match at the end, so none of these steps
		// leaves a DriverWrapper registered.
		long sessionID = System.currentTimeMillis();
		long wrappers = driverWrappers();
		Path log = Paths.get(Configuration.getInstance().getLogsFolder(), "jdbc.log");
		// Files.size throws if jdbc.log does not exist yet, so the logs folder must already hold
		// the file when the test starts.
		long logSize = Files.size(log);
		// Only the jar and driver are sent, with no URL: 10004.
		Assert.assertEquals(10004L, send(3, sessionID, "TestData/mysql.jar", "com.mysql.cj.jdbc.Driver").sessionIDOrStatus);
		// A driver class name the jar does not contain: 10003.
		Assert.assertEquals(10003L, send(3, sessionID, "TestData/mysql.jar", "com.example.NoSuchDriver", MYSQL_URL).sessionIDOrStatus);
		DataPacket ack = send(3, sessionID, "TestData/mysql.jar", "com.mysql.cj.jdbc.Driver", MYSQL_URL, "testuser", "wrong");
		Assert.assertEquals(10002L, ack.sessionIDOrStatus);
		// Element 2 carries the SQL state, and 28000 is the standard SQLSTATE class for invalid
		// authorization.
		Assert.assertEquals("28000", ack.getElementAsString(2));
		// The password is optional: without it, the database refuses the user
		ack = send(3, sessionID, "TestData/mysql.jar", "com.mysql.cj.jdbc.Driver", MYSQL_URL, "testuser");
		Assert.assertEquals(10002L, ack.sessionIDOrStatus);
		Assert.assertEquals("28000", ack.getElementAsString(2));
		// Disconnecting an ID that has no open session gets 10003.
		Assert.assertEquals(10003L, send(4, sessionID).sessionIDOrStatus);

		// The log holds the refused connect's stack trace (from the start, if it was rotated)
		byte[] logged = Files.readAllBytes(log);
		// Example: 5,000 bytes before and 7,200 after searches the last 2,200 bytes; 5,000 before
		// and 300 after searches all 300.
		int from = logged.length >= logSize ? (int) logSize : 0;
		Assert.assertTrue(new String(logged, from, logged.length - from, StandardCharsets.UTF_8)
				.contains("\tat com.velronia.jdbcgateway.handlers.ConnectHandler.handle("));

		// Reuses the session ID of the refused attempts for a normal connect and disconnect.
		connectToMySql(sessionID);
		disconnect(sessionID);
		Assert.assertEquals(wrappers, driverWrappers());
	}

	@Test
	public void testCatalogAndSchemaLists() throws IOException {
		long sessionID = System.currentTimeMillis();
		// Request 8 with "ac" must list the catalog named in MYSQL_URL. On a PostgreSQL session,
		// request 8 with "as" must list the public schema. The same session ID is reused after the
		// disconnect.
		connectToMySql(sessionID);
		Assert.assertTrue(send(8, sessionID, "ac").getElements().stream()
				.anyMatch(name -> new String(name, StandardCharsets.UTF_8).equals("SyncriTix")));
		disconnect(sessionID);

		connect(sessionID, "TestData/postgresql-42.7.5.jar", "org.postgresql.Driver", POSTGRES_URL, "postgres");
		Assert.assertTrue(send(8, sessionID, "as").getElements().stream()
				.anyMatch(name -> new String(name, StandardCharsets.UTF_8).equals("public")));
		disconnect(sessionID);
	}

	/** Reads the data types of a session: type name to create params */
	private static Map<String, String> createParams(long sessionID) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Rows follow the reply on this socket, so they are read here rather than through the
			// send overload that closes its socket.
			DataPacket ack = send(socket, 10, sessionID);
			Assert.assertEquals(10001L, ack.sessionIDOrStatus);
			Map<String, String> params = new HashMap<>();
			for (String[] type : ack.readResultsetFromStream(socket.getInputStream(), false, null)) {
				// Index 0 and index 5 are getTypeInfo's TYPE_NAME and CREATE_PARAMS. If a name is
				// listed twice, the last row's value wins.
				params.put(type[0], type[5]);
			}
			return params;
		}
	}

	@Test
	public void testDataTypesThroughEachPlugin() throws Exception {
		// Reads create params through the gateway on three drivers: MySQL VARCHAR must give
		// "length" and PostgreSQL varchar must give "max, length". For the third driver, the map
		// must equal one built from the driver's own getTypeInfo.
		long sessionID = System.currentTimeMillis();
		connectToMySql(sessionID);
		Assert.assertEquals("length", createParams(sessionID).get("VARCHAR"));
		disconnect(sessionID);

		connect(sessionID, "TestData/postgresql-42.7.5.jar", "org.postgresql.Driver", POSTGRES_URL, "postgres");
		Assert.assertEquals("max, length", createParams(sessionID).get("varchar"));
		disconnect(sessionID);

		// The SQL Server plugin passes the driver's own create params through
		connectToSqlServer(sessionID, "DataTypes");
		Map<String, String> driverParams = new HashMap<>();
		// Both maps are filled in row order with put, so a duplicated type name resolves to the
		// same last row on each side.
		try (ResultSet rs = ActiveSessions.getInstance().getSession(sessionID).getDbConn().getMetaData().getTypeInfo()) {
			while (rs.next()) {
				driverParams.put(rs.getString(1), rs.getString(6));
			}
		}
		Assert.assertEquals(driverParams, createParams(sessionID));
		disconnect(sessionID);
	}

	@Test
	public void testSqlServerCloseCancelsPendingRows() throws Exception {
		// Creates a three-row table through the session's connection, runs a select over the
		// gateway, fetches one row and then closes while two rows are still pending. The close
		// must succeed, and the session must no longer hold the statement.
		long sessionID = System.currentTimeMillis();
		connectToSqlServer(sessionID, "Cancel");
		SessionData session = ActiveSessions.getInstance().getSession(sessionID);
		session.getDbConn().createStatement().execute("create table pending(id int); insert into pending values (1), (2), (3)");
		try (Socket socket = new Socket("127.0.0.1", port)) {
			DataPacket ack = send(socket, 27, sessionID, "select id from pending");
			// Element 0 of the request 27 reply is the statement ID, sent back as decimal text in
			// the requests that follow.
			long stmtID = ack.getElementAsLong(0);
			// A row count of "1" leaves rows 2 and 3 unread when the close is sent.
			ack = send(socket, 18, sessionID, stmtID + "", "1");
			Assert.assertEquals(1, ack.readResultsetFromStream(socket.getInputStream(), false, null).size());
			Assert.assertEquals(10001L, send(socket, 16, sessionID, stmtID + "").sessionIDOrStatus);
			// getStatement returns null because the close removed the statement from the session.
			Assert.assertNull(session.getStatement(stmtID));
		}
		disconnect(sessionID);
	}

	/**
	 * Fetches aaa in batches of two: the rows come in order, a NULL as null and the photo's bytes
	 * intact.
	 */
	@Test
	public void testQueryRowsInBatches() throws Exception {
		long sessionID = System.currentTimeMillis();
		connectToMySql(sessionID);
		Connection dbConn = ActiveSessions.getInstance().getSession(sessionID).getDbConn();
		byte[] photo = Files.readAllBytes(Paths.get("TestData/Photo.jpg"));
		dbConn.createStatement().execute("delete from aaa");
		PreparedStatement insert = dbConn.prepareStatement("insert into aaa (id, info, dob, photo) values (?, ?, ?, ?)");
		// Only row 1 has a photo and row 3 has a null date, so the two batches cover a blob, a
		// null blob and a null date.
		for (int id = 1; id <= 3; id++) {
			insert.setInt(1, id);
			insert.setString(2, "row " + id);
			insert.setDate(3, id == 3 ? null : java.sql.Date.valueOf("2025-03-0" + id));
			insert.setBytes(4, id == 1 ? photo : null);
			insert.execute();
		}

		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A 10-second read timeout turns a reply that never arrives into a
			// SocketTimeoutException instead of a hung test.
			socket.setSoTimeout(10000);
			DataPacket ack = send(socket, 27, sessionID, "select * from aaa order by id");
			statementId = ack.getElementAsLong(0);
			Assert.assertEquals(1, ack.getElementAsInt(1));
			// getColumnCountInResultSet sends the statementId set just above on this same socket,
			// and aaa has four columns.
			Assert.assertEquals(4, getColumnCountInResultSet(sessionID, socket.getOutputStream(), socket.getInputStream()));

			// Zero-based mask with slot 3 set, which is the photo, the fourth column of select *.
			short[] blobColumns = new short[] {0, 0, 0, 1};
			ack = send(socket, 18, sessionID, statementId + "", "2");
			List<String[]> rows = ack.readResultsetFromStream(socket.getInputStream(), false, blobColumns);
			Assert.assertEquals(2, rows.size());
			Assert.assertEquals("1", rows.get(0)[0]);
			Assert.assertEquals("2025-03-01", rows.get(0)[2]);
			// Binary values come back as text with one char per byte, so encoding with ISO-8859-1
			// restores the file's exact bytes.
			Assert.assertArrayEquals(photo, rows.get(0)[3].getBytes(StandardCharsets.ISO_8859_1));
			Assert.assertEquals("2", rows.get(1)[0]);
			Assert.assertNull(rows.get(1)[3]);

			ack = send(socket, 18, sessionID, statementId + "", "2");
			rows = ack.readResultsetFromStream(socket.getInputStream(), false, blobColumns);
			// A second request for two rows gets only the single row that remains.
			Assert.assertEquals(1, rows.size());
			Assert.assertEquals("row 3", rows.get(0)[1]);
			Assert.assertNull(rows.get(0)[2]);

			// After the last result the rows are closed: a fetch ends the connection, so the
			// client does not wait for rows that never come
			Assert.assertEquals(0, send(socket, 22, sessionID, statementId + "").getElementAsInt(0));
			// A null from readFromStream is how the end of the connection shows up here.
			Assert.assertNull(send(socket, 18, sessionID, statementId + "", "2"));
		}
		disconnect(sessionID);
	}

	/**
	 * Expected outcome for runManualQuery. YES checks success and runs the follow-up requests, NO
	 * requires a status other than 10001, and DOES_NOT_MATTER skips every check before the final
	 * close.
	 */
	private enum YesNoDoesNotMatter{
		DOES_NOT_MATTER, NO, YES
	}
}
