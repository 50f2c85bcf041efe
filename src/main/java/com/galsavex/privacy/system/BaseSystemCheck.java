package com.galsavex.privacy.system;

import java.util.Date;

/**
 * Holds the name and last run time that every system check reports.
 */
public abstract class BaseSystemCheck<T> implements ISystemCheck<T>
{
	private String name;
	private Date lastRun;

	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	public Date getLastRun()
	{
		return lastRun;
	}

	protected void setLastRun(Date lastRun)
	{
		this.lastRun = lastRun;
	}
}
