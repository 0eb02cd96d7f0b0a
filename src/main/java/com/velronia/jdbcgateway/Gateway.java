package com.velronia.jdbcgateway;

import com.velronia.jdbcgateway.config.Configuration;
import com.velronia.jdbcgateway.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * <pre>
 *  Gateway listens on the loopback interface and serves every client connection on its own
 *  thread. Each incoming DataPacket is read from the socket, handled, and its response is
 *  written back to the client.
 *
 *  Usage: java Gateway &lt;port number&gt;
 *
 * Code Map
 * ========
 *
 * Gateway --&gt;  ClientHandler(Thread) -- DataPacket.readFromStream()
 *                                     -- DataPacket.handle() / DataPacket.handleResultset(out)
 *                                     -- DataPacket.writeToStream(out)
 *</pre>
 */
public class Gateway {

	private ServerSocket serverSocket;
	int port = 34500;

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: java Gateway <port number>");
			System.exit(1);
		}

		redirectionStandardOutput(); // redirect console output to log files
		int port = Integer.parseInt(args[0]);
		Gateway gateway =new Gateway();
		gateway.launch(port);
	}

	/**
	 * Redirect the stdout & stderr of Java process to textual files
	 */
	private static void redirectionStandardOutput() {
		try {
			File logsFolder = new File(Configuration.getInstance().getLogsFolder());
			System.setOut(new PrintStream(new FileOutputStream(new File(logsFolder, "jout.log"))));
			// If opening jout.log fails, neither stream is redirected. If only jerr.log fails,
			// stdout goes to the file and stderr stays on the console.
			System.setErr(new PrintStream(new FileOutputStream(new File(logsFolder, "jerr.log"))));
		} catch (FileNotFoundException e) {
			LoggingFW.log(LoggingFW.ERROR, "Gateway", "Unable to setup logging. Error: " + e.getMessage());
		}
	}

	public void launch(int portNumber) {
		try {
			//Based on the last ping time, it could terminate the Gateway
			GatewayStatus.getInstance();
			
			//Create a ServerSocket via which clients will communicate
            serverSocket = new ServerSocket(portNumber, 50, InetAddress.getByName("127.0.0.1"));

			System.out.println ("Server is listening on port " + portNumber);
			// terminate ends this loop by closing the socket. accept then throws SocketException,
			// which the catch below treats as a normal stop.
			while (!serverSocket.isClosed()) {
				Socket clientSocket = serverSocket.accept(); // <---- Blocking call
				// Each connection runs on its own thread, so a slow client does not hold up
				// accept.
				new ClientHandler(clientSocket).start();
			}
		} catch (IOException e) {
			if ( e instanceof SocketException && serverSocket != null && serverSocket.isClosed()) { 
				//ignore. This exception was thrown as serverSocket.close() was called.
				
			} else {
				System.err.println("Exception: " + e.getClass().getName() + ". Message: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Terminate the ServerSocket so that the entire process can be shutdown
	 */
	public void terminate() {
		try {
			if ( serverSocket != null && serverSocket.isClosed() == false)  {
				//Close the socket so that Gateway process can be terminated
				serverSocket.close();
				
				System.out.println ("Server has been terminated.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This class handles the communication between individual requests.
	 */
	private static class ClientHandler extends Thread {

		private Socket clientSocket = null;

		public ClientHandler(Socket socket) {
			this.clientSocket = socket;
		}

		@Override
		public void run() {
			// Closing either socket stream closes the socket itself, so the close in finally then
			// has nothing left to do.
			try (InputStream in = new BufferedInputStream(this.clientSocket.getInputStream())) {
				try (OutputStream out = this.clientSocket.getOutputStream()) {					
					//Increment the connection count
					GatewayStatus.getInstance().incrementConnectionCount();
					
					//Create a do-while loop that will loop until a request indicates that the socket
					//it is done with
					DataPacket dataPacket;
					boolean isDone;
					do {
						// A null packet ends the connection after a plain Error reply. finally
						// still closes the socket and decrements the count.
						dataPacket = DataPacket.readFromStream(in);
						if (dataPacket == null) {
							LoggingFW.log(LoggingFW.ERROR, this, "Sending error to WinSQL. Incoming data packet is null.");
							out.write("Error".getBytes());
							return;
						}

						//Once a connection is no longer multiRequest, it is time to close the socket
						isDone = !dataPacket.multiRequest;
						
						// Several packets can share one socket. The loop continues while each
						// packet has multiRequest set, and the first packet without it is the
						// last.
						if ( dataPacket.logEntryExit() == true) {
							LoggingFW.log(LoggingFW.DEBUG, this, "[ENTER]: " + dataPacket.getPacketName());
						}
						
						// handleResultset writes rows straight to the socket instead of returning
						// a response packet. A return of -1 means a fatal error and ends the
						// connection, even in multi-request mode.
						if ( dataPacket.largeDataIsReturned ) {
							long numRecords = dataPacket.handleResultset(new BufferedOutputStream(out));
							if ( numRecords == -1 ) {
								//Fatal error. Close the connection
								isDone = true;
								LoggingFW.log(LoggingFW.ERROR, this, "Forcefully terminating the connection for " + dataPacket.uniqueIdentifier + " due to error.");
							}
						} else {
							DataPacket responsePacket = dataPacket.handle();
							responsePacket.writeToStream(out);
						}
					} while ( isDone == false );

					// Every packet's entry is logged, but only the last packet's exit is.
					if ( dataPacket.logEntryExit() == true) {
						LoggingFW.log(LoggingFW.DEBUG, this, "[EXIT] : " + dataPacket.getPacketName());
					}
				}
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to send entire data to WinSQL due to IOException. " + e.getMessage());
			} catch (Throwable throwable) {
				// Any other failure, including runtime errors from a handler, is printed here, and
				// finally still runs.
				throwable.printStackTrace();
			} finally {
				try {
					this.clientSocket.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				
				//Decrement the connection count
				GatewayStatus.getInstance().decrementConnectionCount();
			}
		}
	}
}
