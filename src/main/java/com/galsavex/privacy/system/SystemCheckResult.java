/*
 * Plain holder for one check outcome: name, time of run, message, STATUS level and typed data, all
 * public and mutable.
 */
package com.galsavex.privacy.system;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemCheckResult<T>
{
	Logger log = LogManager.getLogger(SystemCheckResult.class);

	public SystemCheckResult(String name, Date lastRun, String message, STATUS s, T data)
	{
		this.message = message;
		this.data = data;
		this.status = s;
		this.lastRun = lastRun;
		this.name = name;
	}

	public enum STATUS
	{
		Ok,
		Warn,
		Fatal,
		Alert
	}
	public STATUS status = STATUS.Ok;
	public String message = "";
	/**
	 * The constructor does not set exception, so it stays null unless it is assigned directly.
	 */
	public Exception exception;
	public Date lastRun;
	public String name;
	public T data;
}
