/*
 * Lazily created singleton that builds an UpdateCheck, calls its init once during construction,
 * and runs it on each checkForUpdates call. getInstance is synchronized, so only one manager is
 * ever built.
 */
package com.galsavex.privacy.system;

import com.galsavex.privacy.model.VersionInfo;

public class SystemCheckManager
{
	private ISystemCheck<VersionInfo> updateCheck = new UpdateCheck();

	private SystemCheckManager()
	{
		init();
	}

	private static SystemCheckManager _instance = null;
	public static synchronized SystemCheckManager getInstance()
	{
		if (_instance == null) _instance = new SystemCheckManager();
		return _instance;
	}

	public SystemCheckResult<VersionInfo> checkForUpdates()
	{
		return updateCheck.run();
	}

	private void init()
	{
		updateCheck.init();
	}
}
