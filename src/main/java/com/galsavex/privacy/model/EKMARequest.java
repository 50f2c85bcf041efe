/*
 * Base for request models: it holds a session id, "_DEFAULT_" until set, and a transaction id
 * taken from SessionManager for the subclass's operation.
 */
package com.galsavex.privacy.model;

import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;

import java.util.UUID;

public abstract class EKMARequest {
	public static final String DEFAULT_SESSION_ID = "_DEFAULT_";
		
	//Default identity of the session
	private String _sessionId = DEFAULT_SESSION_ID;
	private UUID tid;

	public abstract SessionLog.OPERATION getOperation();

	public String getSessionId() {
		return _sessionId;
	}
	
	public void setSessionId(String s) {
			_sessionId = s;
	}

	public UUID getTransactionId() {
		// Only the first call starts a session; every later call returns the same UUID.
		if (tid == null) {
			tid = SessionManager.startSession(getOperation());
		}
		return tid;
	}
}
