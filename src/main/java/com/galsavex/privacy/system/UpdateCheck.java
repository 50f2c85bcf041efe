package com.galsavex.privacy.system;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.model.VersionInfo;
import com.galsavex.privacy.model.Versions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateCheck extends BaseSystemCheck<VersionInfo>
{
	private static Logger log = LogManager.getLogger(UpdateCheck.class);
	private static final String NAME="Corvant KMA Update Check";
	private static final String EKMA_UPDATE_URL_PROPERTY = "ekma.updateUrl";

	@Override
	public void init()
	{
		setName(NAME);
	}

	@Override
	public SystemCheckResult<VersionInfo> run()
	{
		// When updates are disabled, lastRun is left unchanged.
		var skipIt = LocalConfig.disableUpdates();
		if (skipIt) return new SystemCheckResult<VersionInfo>(getName(), getLastRun(), "Updates are disabled", SystemCheckResult.STATUS.Ok, null);

		var url = LocalConfig.getEKMAPropertyValue(EKMA_UPDATE_URL_PROPERTY, null);
		log.info("Checking "+ url + " for updates.");
		try
		{
			var sEkmaVersion = readStringFromURL(url);
			// lastRun is set after the fetch on both paths, so it marks the time of the attempt.
			setLastRun(new Date());
			var om = new ObjectMapper();
			var ekmaVersion = (Versions)om.readValue(sEkmaVersion, Versions.class);
			var needsUpdate = checkForNewVersion(ekmaVersion);
			var status  = needsUpdate != null ? SystemCheckResult.STATUS.Alert : SystemCheckResult.STATUS.Ok;
			var message = needsUpdate != null ? "New version available: "+needsUpdate.version : "No updates available.";
			return new SystemCheckResult<VersionInfo>(getName(), getLastRun(), message, status, needsUpdate);
		}
		catch (IOException e)
		{
			setLastRun(new Date());
			log.error("Could not obtain updates from "+ url, e);
			// A failed fetch still reports Ok with no data, so the caller sees no update.
			return new SystemCheckResult<VersionInfo>(getName(), getLastRun(), "Could not obtain updates from "+url, SystemCheckResult.STATUS.Ok, null);
		}
	}

	private VersionInfo checkForNewVersion(Versions ekmaVersion)
	{
		VersionInfo newVersion = null;
		var version = LocalConfig.getVersion();
		var current = getIntVersionVal(version);
		var os      = LocalConfig.getOperatingSystem();

		// Only the first entry for this OS is considered. Later entries for the same OS are never
		// checked.
		for (var v: ekmaVersion)
		{
			// valueOf throws IllegalArgumentException for a name not in _OS. run() does not catch
			// it, so it propagates.
			var vos = LocalConfig._OS.valueOf(v.os);
			if (os != vos) continue;

			var available = getIntVersionVal(v.version);
			var needsUpdate = available > current;
			log.info("Checking "+ v.version +" current is: "+version+", os: "+os+", needs upate: "+needsUpdate);
			if (needsUpdate)
			{
				newVersion = v;
			}
			break;
		}
		return newVersion;
	}

	private int getIntVersionVal(String v)
	{
		// Dots are dropped and the digits read as one integer, e.g. "1.2.3" gives 123. Any
		// non-digit left over throws NumberFormatException.
		return Integer.parseInt(v.replaceAll("\\.",""));
	}

	private String readStringFromURL(String requestURL) throws IOException
	{
		// Reads the whole response as UTF-8 text. The stream is closed on return and on failure.
		var u = new URL(requestURL);

		try (InputStream in = u.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}


}
