/*
 * Record of one tracked operation with a random id, status and creation time. Ordering compares
 * creation time only, so sorting puts the oldest first.
 */
package com.galsavex.privacy.ui;

import java.util.Date;
import java.util.UUID;

public class SessionLog implements Comparable<SessionLog>
{
	public enum STATUS
	{
		QUEUED,
		RUNNING,
		COMPLETED,
		FAILED,
		CANCELED
	}

	public enum OPERATION
	{
		CONF,
		SIGN,
		KEYGEN,
		IMPORT,
		PROOF,
		KEX
	}

	public UUID Id = UUID.randomUUID();
	public String Message;
	public STATUS Status = STATUS.QUEUED;
	public Date CreationTime = new Date();
	public OPERATION Operation;

	@Override
	public int compareTo(SessionLog arg0)
	{
		return CreationTime.compareTo(arg0.CreationTime);
	}

	
}
