package com.galsavex.privacy.crypto;

import com.galsavex.privacy.model.KeyConfig;
import com.galsavex.privacy.model.X509Info;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Interface that denotes a Key Store for our uses
 * 
 * 
 */
public interface IXoKeyStore extends PropertyChangeListener {
	// Supported keystore states
	public enum KEYSTORE_STATE {
		/**
		 * Apart from 0 and 1, the values are distinct powers of two. For example available=2,
		 * error=4, needsPin=8, waitingForPinEntry=16.
		 */
		uninitialized(0), 
		initializing(1),
		available(1 << 1), 
		error(1 << 2),
		needsPin(1 << 3),
		waitingForPinEntry(1 << 4);

		private int idx = 0;

		KEYSTORE_STATE(final int i ) {
			idx=i;
		}

		/**
		 * This returns the assigned value, not ordinal(). For example needsPin.index() is 8 while
		 * its ordinal is 4.
		 */
		public int index() { return idx; }
	}
	
	// Supported key usages
	public enum KEY_USAGE { 
		/**
		 * Indices 0 to 8 follow the bit order of the X.509 KeyUsage extension, as in
		 * X509Certificate.getKeyUsage(). Reordering or renumbering breaks that correspondence.
		 */
		digitalSignature(0),
		nonRepudiation(1),
		keyEncipherment(2), 
		dataEncipherment(3), 
		keyAgreement(4), 
		keyCertSign(5),
		cRLSign(6),
		encipherOnly(7),
		decipherOnly(8);
		private int idx = 0;

		KEY_USAGE(final int i ) {
			idx=i;
		}

		public int index() { return idx; }
	}

	public enum EXT_KEY_USAGE {
		/**
		 * These are ExtendedKeyUsage OIDs, held as dotted-decimal strings.
		 */
		keyPurposeClientAuth("1.3.6.1.5.2.3.4"),
		idKpClientAuth("1.3.6.1.5.5.7.3.2"),		
		smartCardLogon("1.3.6.1.4.1.311.20.2.2"),
		emailProtection("1.3.6.1.5.5.7.3.4");
		private String oid = null;

		private EXT_KEY_USAGE(String pOid) {
			oid = pOid;
		}

		public String getOid() {
			return oid;
		}

		/**
		 * Returns null when no OID matches. A null argument also yields null, since
		 * equalsIgnoreCase(null) is false.
		 */
		public static EXT_KEY_USAGE getByOid(String o) {
			EXT_KEY_USAGE usage = null;
			EXT_KEY_USAGE[] vals = EXT_KEY_USAGE.values();
			for (EXT_KEY_USAGE v : vals) {
				// The comparison ignores case, though dotted OIDs contain only digits and dots.
				if (v.getOid().equalsIgnoreCase(o)) {
					usage = v;
					break;
				}
			}
			return usage;
		}
	}


	/**
	 * Get the current state of the KeyStore
	 */
	public KEYSTORE_STATE getState();

	/**
	 * Intialize the KeyStore
	 */
	public void init();
	
	/**
	 * Sign in to the KeyStore
	 */
	public boolean login();
	
	/**
	 * Return the KeyStore ID ie. "Apple|KeychainStore"
	 */
	public String getId();
	
	/**
	 * Returns the KeyStore password
	 */
	public char[] getStorePass();

	/**
	 * Sets the KeyStore password
	 * @param pStorePass
	 */
	public void setStorePass(char[] pStorePass);

	/**
	 * Returns an X509Certificate from the KeyStore given the alias
	 * 
	 * @param pAlias
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public X509Certificate getX509Certificate(String pAlias) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException;
	
	/**
	 * Returns a PrivateKey from the KeyStore given the alias and password
	 * 
	 * @param pAlias
	 * @param password
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public PrivateKey getPrivateKey(String pAlias, char[] password) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException;

	/**
	 * Returns the certificate alias name
	 * @param pCert
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
    public String getCertificateAlias(X509Certificate pCert) throws KeyStoreException,
        NoSuchAlgorithmException, CertificateException, IOException;
    
	/**
	 * Returns KeyStore type ie. "KeychainStore"
	 */
	public String getKeyStoreType();

	/**
	 * Returns Provider name ie. "Apple"
	 */
	public String getProviderName();
	
	/**
	 * Get all X509Certificates found in the KeyStore
	 */
	public List<X509Certificate> getX509Certificates();

	/**
	 * Get a list of X509Infos filtered by the given key usages
	 * @param usageFilter
	 * @param exclude
	 */
	public List<X509Info> getCertificatesByUsage(KEY_USAGE[] usageFilter, boolean exclude);


	/**
	 * Get list of X509Infos filtered by the single key usage filter
	 * @param usageFilter
	 */
	public List<X509Info> getCertificatesByUsage(KEY_USAGE usageFilter);

	/**
	 * Get all X509Info given the KeyStore
	 */
	public List<X509Info> getX509Infos();

	/**
	 * Checks to see if KeyStore and provider are available for use
	 */
	public boolean isAvailable();
	
    /**
     * Key generation settings come from the supplied KeyConfig.
     */
    public KeyPair generateKeys(KeyConfig pCfg);

	/**
	 * The algorithm is a JCA signature name, such as "SHA1WithRSA" used elsewhere.
	 */
	public byte [] sign(byte [] pData, String pAlgorithm, PrivateKey pPrivateKey);

	public boolean verify(byte [] pData, byte [] pSignature, String pAlgorithm, PublicKey pPublicKey);
	/**
	 * Save the certificate to the KeyStore and persist it to storage
	 * 
	 * @param pCert
	 * @param pIsP12
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void importX509(X509Certificate pCert, boolean pIsP12) 
    	throws KeyStoreException, 
    	NoSuchAlgorithmException, 
    	CertificateException, 
    	IOException;

	/**
	 * Save the certificate to the KeyStore and persist it to storage
	 *
	 * @param pAlias
	 * @param pCert
	 * @param pIsP12
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void importX509(String pAlias, X509Certificate pCert, boolean pIsP12)
    	throws KeyStoreException,
    	NoSuchAlgorithmException,
    	CertificateException,
    	IOException;

    /**
     * Import a certificate chain with its private key under the given alias
     * 
     * @param pAlias
     * @param pCerts
     * @param privkey
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public void importChain(String pAlias, X509Certificate[] pCerts, PrivateKey privkey)
        throws KeyStoreException, 
        NoSuchAlgorithmException, 
        CertificateException, 
        IOException;

    /**
     * Add a PropertyChangeListener
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Remove a PropertyChangeListener
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Implementations call this from init once the store loads.
     */
    public void setAvailable(boolean available);

	public Provider getProvider();
	
	public KeyStore getKeyStore() 
	throws KeyStoreException, 
	NoSuchAlgorithmException, 
	CertificateException, 
	IOException;
	
	public String getOperatingSystem();
	
}
