/*
 * A process-wide registry of sessions keyed by a numeric id, created lazily through the
 * synchronized getInstance. The backing Hashtable synchronizes each single map call, and
 * removeSession closes a session's database connection before dropping it.
 */
package com.velronia.jdbcgateway.util;

import java.util.Hashtable;
import java.util.Map;

public class ActiveSessions {

	private static ActiveSessions singleton = null;

	private Map<Long, SessionData> sessions = new Hashtable<>();
	// =====================================================================================

	private ActiveSessions() {
	};

	// =====================================================================================

	public static synchronized ActiveSessions getInstance() {
		if (singleton == null)
			singleton = new ActiveSessions();
		return singleton;
	}

	// =====================================================================================

	public void addSession(long sessionId, SessionData sessionData) {
		// A duplicate id replaces the earlier entry without closing its connection.
		sessions.put(sessionId, sessionData);
	}

	// =====================================================================================

	public SessionData getSession(long sessionId) {
		return sessions.get(sessionId);
	}

	// =====================================================================================

	public boolean removeSession(long sessionId) {
		boolean success = false;
		SessionData candidate = sessions.get(sessionId);
		if (candidate != null) {
			// Any exception from getDbConn or close is swallowed and only leaves success false.
			try {
				// Close the session's connection
				candidate.getDbConn().close();
				System.out.println("Connection closed for session: "
						+ sessionId);
				success = true;
			} catch (Exception e) {
			}
		}
		// The entry is removed whether or not closing succeeded, and an unknown id is a no-op that
		// returns false.
		sessions.remove(sessionId);
		return success;
	}

	// ==============================================================================

	public int getActiveSessionsCount() {
		return this.sessions.size();
	}

	// ==============================================================================


	public void clear() {
		// Drops every entry without closing any connection.
		this.sessions.clear();
	}
	

}
