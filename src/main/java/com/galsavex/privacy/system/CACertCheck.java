/*
 * Makes sure a configured set of CA certificates is present in the system keystore, and imports
 * any that are absent. init must come first: it picks the system keystore and parses the expected
 * certificates, and it throws RuntimeException if the configuration cannot be read. run lists the
 * keystore's CA certificates, findMissing matches them by subject and issuer name, and
 * importMissing imports the gaps and builds the result.
 */
package com.galsavex.privacy.system;

import com.galsavex.privacy.crypto.IXoKeyStore;
import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CACertCheck extends BaseSystemCheck<String>
{
	private static final Logger log = LogManager.getLogger(CACertCheck.class);
	private static final String NAME = "FIS CA Certificate Check";
	private IXoKeyStore sysStore;
	private java.util.List<X509Certificate> cacerts;

	@Override
	public void init()
	{
		setName(NAME);

		var xoks = XoKeyStores.getInstance();
		sysStore = xoks.getSystemKeyStore();

		cacerts = new ArrayList<X509Certificate>();
		try
		{
			LocalConfig.getSystemCACerts().forEach(c ->
			{
				var cert = XoKeyStores.parseCertificate(c);
				cacerts.add(cert);
			});
		}
		catch (URISyntaxException | IOException e)
		{
			log.error("Could not obtain system CA Certs: " + e.getLocalizedMessage(), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public SystemCheckResult<String> run()
	{
		setLastRun(new Date());
		var xoks   = XoKeyStores.getInstance();

		try
		{
			var allCerts = xoks.getSystemCaCerts(sysStore);
			for (var c: allCerts)
			{
				// Only logs, at debug level, the keystore certificates whose subject contains a
				// fixed substring. It does not affect the result.
				if (c.getSubjectDN().getName().contains("Corvant"))
				{
					log.debug("CA Certificate s:'" + c.getSubjectDN().getName() +"', i: '"+c.getIssuerDN().getName()+"'");
				}
			}
			var missing = findMissing(allCerts);
			log.debug("There are "+missing.size()+" ca certs.");
			return importMissing(missing);

		}
		catch (Exception e)
		{
			// Any failure, including one partway through importing, gives a Warn result with the
			// exception text as data. Certificates imported before the failure stay in the
			// keystore.
			return new SystemCheckResult<String>(getName(), getLastRun(), "Could not import required CA certificates into keystore " + sysStore.getId(), SystemCheckResult.STATUS.Warn, e.getLocalizedMessage());
		}

	}

	private SystemCheckResult<String> importMissing(List<X509Certificate> missing) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		var message = new StringBuffer();
		for (var c: missing)
		{
			sysStore.importX509(c, true);
			var m = "Imported "+c.getSubjectDN().getName()+"\n";
			message.append(m);
		}

		// Alert means the keystore was changed. For example, two missing certificates give Alert
		// with two "Imported" lines, and none gives Ok with an empty message.
		var s = missing.size() > 0 ? SystemCheckResult.STATUS.Alert : SystemCheckResult.STATUS.Ok;

		return new SystemCheckResult<String>(getName(), getLastRun(), message.toString(), s, null);
	}

	private List<X509Certificate> findMissing(List<X509Certificate> allCerts)
	{
		var missing = new ArrayList<X509Certificate>();

		for (var c: cacerts)
		{
			log.debug("Looking for CA Certificate s:'" + c.getSubjectDN().getName() +"', i: '"+c.getIssuerDN().getName()+"'");

			var subset = allCerts.stream().filter(x -> {
				// A certificate counts as present only when both subject and issuer names match as
				// strings, so the same subject under a different issuer is reported missing.
				return (x.getSubjectDN().getName().equals(c.getSubjectDN().getName()) &&
					x.getIssuerDN().getName().equals(c.getIssuerDN().getName()) );
			}).map(x -> {
				return x;
			}).collect(Collectors.toList());

			if (subset.isEmpty())
			{
				log.info("Missing CA Certificate s:'" + c.getSubjectDN().getName() +"', i: '"+c.getIssuerDN().getName()+"'");
				missing.add(c);
			}



		}


		return missing;
	}
}
