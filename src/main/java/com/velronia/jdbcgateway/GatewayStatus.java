package com.velronia.jdbcgateway;

import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.TGlob;

/**
 * Maintains info about the current process
 */
public class GatewayStatus {

	private static GatewayStatus singleton = null;
	
	/**
	 * The first call creates the instance and starts the watchdog thread. Gateway.launch makes
	 * that call before accepting connections.
	 */
	public static GatewayStatus getInstance() {
		if ( GatewayStatus.singleton == null ) {
			GatewayStatus.singleton = new GatewayStatus();
		}
		return GatewayStatus.singleton;
	}

	private int activeConnections 	= 0;
	private int totalConnections 	= 0;
	private volatile long lastPingTime 		= System.currentTimeMillis();
	private long startTime			= System.currentTimeMillis();
	
	/**
	 * Constructor that kick off the background thread to kill Gateway, if needed
	 */
	private GatewayStatus() {
		// This thread is non-daemon and never leaves its loop, so it keeps the JVM alive after
		// launch returns until System.exit is called.
		new Thread() {
			@Override
			public void run() {
				while ( true ) {
					try {
						
						//Sleep for 30 seconds
						Thread.sleep(30 * 1000); 
						
						//Confirm the arrival of a ping every 30 seconds
						confirmPingArrival();
					
					} catch (InterruptedException e) {
						// An interrupt is logged and the loop goes on.
						LoggingFW.log(LoggingFW.ERROR, this, "Error in GatewayStatus thread: " + e.getMessage());
					}
				}
			}
		}.start();
		
		LoggingFW.log(LoggingFW.INFO, this, "Gateway started on: " + TGlob.formatDate(this.startTime) + ". ");
	}
	
	/**
	 * Check the time of when the last ping to this process was received. If the last ping was
	 * received over 5 minutes ago, then terminate the Gateway
	 */
	private void confirmPingArrival() {
		// The threshold is 300,000 ms. With a check every 30 s, exit comes between 5:00 and 5:30
		// after the last ping, or after construction if no ping ever arrived.
		if (this.lastPingTime < System.currentTimeMillis() - 5 * 60 * 1000) {
			LoggingFW.log(LoggingFW.ERROR, this, "Gateway has not received a ping for 5 minutes. Terminating Gateway. Gateway started on: " + TGlob.formatDate(this.startTime) + ". Current time: " + TGlob.formatDate() + ", last ping received on: " + TGlob.formatDate(this.lastPingTime) + ". ");
			System.exit(0);
		}
	}

	/**
	 * Decrement the connection count when a handler is complete
	 */
	public synchronized void decrementConnectionCount() {
		this.activeConnections--;
	}

	/**
	 * 
	 * @return 	active connections
	 */
	public int getConnectionCount() {
		return this.activeConnections;
	}

	/**
	 * Increment the connection count whenever a handler is called
	 */
	public synchronized void incrementConnectionCount() {
		this.activeConnections++;
		// totalConnections only grows.
		this.totalConnections++;
	}

	/**
	 * 
	 * @return	Total connections ever made to this process
	 */
	public int getTotalConnections() {
		return this.totalConnections;
	}
	
	/**
	 * Update the time of the last ping to this process
	 */
	public void updatePingTime() {
		this.lastPingTime = System.currentTimeMillis();
	}
}
