/*
 * Copies a certificate's subject, issuer, serial, validity and extended key usage into plain
 * fields when it is built, with the provider name, type and alias of the store that holds it.
 * Later reads touch neither the certificate nor the store. getId joins provider, type and alias
 * with bars, the three-part form that XoKeyStores.sign and getX509Certificate split apart.
 */
package com.galsavex.privacy.model;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * What a client reads of a certificate held in a key store. The id is provider|type|alias of the
 * certificate in that store.
 */
public class X509Info {
	private String provider;
	private String type;
	private String alias;
	private String subject;
	private String issuer;
	private String serial;
	private Date notBefore;
	private Date notAfter;
	private List<String> extendedUsage;

	public X509Info(X509Certificate cert, KeyStore ks) throws KeyStoreException, CertificateParsingException {
		provider = ks.getProvider().getName();
		type = ks.getType();
		// getCertificateAlias gives the first alias whose certificate equals cert, or null when
		// the store does not hold it; getId then ends in "null".
		alias = ks.getCertificateAlias(cert);
		subject = cert.getSubjectX500Principal().getName();
		issuer = cert.getIssuerX500Principal().getName();
		serial = cert.getSerialNumber().toString();
		notBefore = cert.getNotBefore();
		notAfter = cert.getNotAfter();
		// This is null when the certificate has no such extension, and hasExtendedUsage treats
		// that as holding no OID.
		extendedUsage = cert.getExtendedKeyUsage();
	}

	/** Whether the certificate's ExtendedKeyUsage holds that OID. */
	public boolean hasExtendedUsage(String oid) {
		return extendedUsage != null && extendedUsage.contains(oid);
	}

	public String getId() {
		return provider + "|" + type + "|" + alias;
	}

	public Date expiryDate() {
		return notAfter;
	}

	public String getAlias() {
		return alias;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSerial() {
		return serial;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}
}
