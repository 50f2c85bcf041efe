/*
 * Contract for named checks: set up with init, then run for a typed result.
 */
package com.galsavex.privacy.system;

import java.util.Date;

public interface ISystemCheck<T>
{
	void init();
	SystemCheckResult<T> run();
	String getName();
	Date getLastRun();
}
