/*
 * Asks a configured update URL for the published versions and reports whether one newer than the
 * running version exists for this operating system. run reads the body with readStringFromURL and
 * maps the JSON to Versions with Jackson. checkForNewVersion then compares the local OS's entry
 * with the local version using getIntVersionVal. Network and JSON errors become an Ok result with
 * no data.
 */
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
		var skipIt = LocalConfig.disableUpdates();
		// When updates are disabled, nothing is fetched and lastRun is left unchanged.
		if (skipIt) return new SystemCheckResult<VersionInfo>(getName(), getLastRun(), "Updates are disabled", SystemCheckResult.STATUS.Ok, null);

		var url = LocalConfig.getEKMAPropertyValue(EKMA_UPDATE_URL_PROPERTY, null);
		log.info("Checking "+ url + " for updates.");
		try
		{
			var sEkmaVersion = readStringFromURL(url);
			setLastRun(new Date());
			var om = new ObjectMapper();
			var ekmaVersion = om.readValue(sEkmaVersion, Versions.class);
			var needsUpdate = checkForNewVersion(ekmaVersion);
			// Alert is set exactly when a newer VersionInfo was found, and that object becomes the
			// result's data.
			var status  = needsUpdate != null ? SystemCheckResult.STATUS.Alert : SystemCheckResult.STATUS.Ok;
			var message = needsUpdate != null ? "New version available: "+needsUpdate.version : "No updates available.";
			return new SystemCheckResult<VersionInfo>(getName(), getLastRun(), message, status, needsUpdate);
		}
		catch (IOException e)
		{
			// Jackson's parse errors are IOExceptions and land here too. A NumberFormatException
			// from version parsing is not caught and propagates out of run.
			setLastRun(new Date());
			log.error("Could not obtain updates from "+ url, e);
			return new SystemCheckResult<VersionInfo>(getName(), getLastRun(), "Could not obtain updates from "+url, SystemCheckResult.STATUS.Ok, null);
		}
	}

	private VersionInfo checkForNewVersion(Versions ekmaVersion)
	{
		VersionInfo newVersion = null;
		var version = LocalConfig.getVersion();
		var current = getIntVersionVal(version);
		var os      = LocalConfig.getOperatingSystem();

		// Only the first entry for the local OS is considered; the break after it ignores later
		// entries for the same OS, even newer ones.
		for (var v: ekmaVersion)
		{
			// Entries for other operating systems, including names not in _OS, are skipped.
			if (!os.name().equals(v.os)) continue;

			var available = getIntVersionVal(v.version);
			// Example: running 1.2.3 gives 1002003000 and an entry of 1.3 gives 1003000000, so an
			// update is needed.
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

	private long getIntVersionVal(String v)
	{
		// Each of the first four dot-separated parts is one base-1000 digit, missing parts count
		// as 0, e.g. "1.2.3" gives 1002003000 and "1.10" gives 1010000000. A part that is not a
		// number throws NumberFormatException.
		var parts = v.split("\\.");
		long val = 0;
		for (int i = 0; i < 4; i++)
			val = val * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
		return val;
	}

	private String readStringFromURL(String requestURL) throws IOException
	{
		var u = new URL(requestURL);

		try (InputStream in = u.openStream())
		{
			// The whole body is read and decoded as UTF-8, and try-with-resources closes the
			// stream even when reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}


}
