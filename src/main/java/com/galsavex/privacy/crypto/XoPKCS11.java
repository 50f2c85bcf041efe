/*
 * Wraps a PKCS#11 library through the JDK's internal wrapper as one process-wide instance.
 * Construction loads the library named in the config, picks a slot with a token present and opens
 * one read-write session. That session id is kept in a field and shared by every later call.
 * Methods that go through openSession() open a session only while the field still holds the
 * sentinel, whereas the two import methods read the field directly and so rely on the session
 * opened during construction. The other methods build CK_ATTRIBUTE templates to create, generate,
 * wrap, unwrap, read back and search objects on that token, returning raw object handles.
 */
package com.galsavex.privacy.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class XoPKCS11 {
	private static Logger log = LogManager.getLogger(XoPKCS11.class);
    /**
     * Upper bound on handles requested per C_FindObjects call; findObjects keeps calling until a
     * batch comes back empty.
     */
    private static final long FINDOBJECTS_MAX = 100;
    /**
     * Sentinel meaning no session is open yet; openSession compares sessionId against it.
     */
    public static final long XO_PKCS11_NO_SESSION = -1;
    private static XoPKCS11 _instance;
    private XoPKCS11Config config;
	private PKCS11 p11;
	private long slot = 0L;
    private CK_TOKEN_INFO tokenInfo;
    /**
     * Starts as the sentinel so the first openSession call really opens a session.
     */
    private long sessionId = XO_PKCS11_NO_SESSION;
    private long[] slots;

	final static String O_IMPORT = "import";

    /**
     * Shared attribute constants; importRSAPrivateKey uses the token, private-key-class and
     * private flags from this set.
     */
    private final static CK_ATTRIBUTE ATTR_PRIVATE_TRUE = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true);
    private final static CK_ATTRIBUTE ATTR_CLASS_CERT = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE);
    private final static CK_ATTRIBUTE ATTR_CLASS_PKEY = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY);
    private final static CK_ATTRIBUTE ATTR_CLASS_SKEY = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY);
    private final static CK_ATTRIBUTE ATTR_X509_CERT_TYPE = new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509);
    private final static CK_ATTRIBUTE ATTR_TOKEN_TRUE = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);


	protected XoPKCS11(XoPKCS11Config conf) throws IOException, PKCS11Exception {
	    this.config = conf;
        initialize();
    }

	/**
	 * Creates the instance on the first call only; later calls return it and ignore their conf
	 * argument, so the library path seen first is the one loaded.
	 */
	public static XoPKCS11 getInstance(XoPKCS11Config conf) throws IOException, PKCS11Exception {
	    if(_instance == null) {
	      _instance = new XoPKCS11(conf);
        }
        return _instance;
    }

    public long getSessionId() {
	    return this.sessionId;
    }

    /**
     * Opens a serial read-write session on the selected slot the first time, then returns the
     * cached id on every later call.
     */
    public long openSession() throws PKCS11Exception {
        if (sessionId == XO_PKCS11_NO_SESSION) {
            sessionId = p11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
        }
        return sessionId;
    }

	public void initialize() throws IOException, PKCS11Exception {
		// Loads the native module from the configured path and resolves its entry points via
		// C_GetFunctionList.
		p11 = PKCS11.getInstance(this.config.libraryPath, "C_GetFunctionList", null, false);
    	// The true argument asks only for slots that currently have a token present.
    	slots = p11.C_GetSlotList(true);
        // The loop ends on the first slot whose token info is returned, so that slot is the one
        // sessions open on; with no slots listed, slot stays 0.
        for(int j = 0; j < slots.length; j++) {
          this.slot = slots[j];
          tokenInfo = p11.C_GetTokenInfo(slot);
          log.info("Token found at position " + j +  " label " + new String(tokenInfo.label).toUpperCase().trim() + " model " + new String(tokenInfo.model).toUpperCase().trim()
                + " manufacturerID " + new String(tokenInfo.manufacturerID).toUpperCase().trim() + " utcTime " + new String(tokenInfo.utcTime).toUpperCase().trim() + " serial " + new String(tokenInfo.serialNumber).toUpperCase().trim());
          if (tokenInfo != null) {
        	  break;
          }
        }
        // Opening the session here is what lets the import methods use sessionId without calling
        // openSession themselves.
        log.debug("SessionId: " + openSession());

	}

    public long[] getSlots() {
	    return slots;
    }

	/**
	 * Releases the loaded library with C_Finalize, whether reached through garbage collection or
	 * called directly.
	 */
	public void finalize() throws PKCS11Exception {
		if (p11 != null) {
			p11.C_Finalize(PKCS11Constants.NULL_PTR);
		}
	}

	/**
	 * Decodes two hex characters per byte, high nibble first: "0A1f" gives 0x0A, then (1<<4)+15 =
	 * 0x1F. With an odd length the last character is dropped, because the array size is
	 * s.length()/2.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    byte[] data = new byte[s.length()/2];
	    for (int i = 0; i < data.length; i++) {
	        data[i] = (byte) ((Character.digit(s.charAt(i*2),16)<<4) + Character.digit(s.charAt(i*2+1),16));
	    }
	    return data;
	}

    /**
     * Creates a persistent, private RSA private-key object with alias stored as its CKA_ID. Only
     * the modulus and private exponent go into the template; the CRT fields of rsaKey are not
     * passed. Requires the session opened at construction, since sessionId is used as is.
     */
    public void importRSAPrivateKey(RSAPrivateCrtKey rsaKey, String alias) throws PKCS11Exception, CertificateEncodingException {
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                ATTR_TOKEN_TRUE,
                ATTR_CLASS_PKEY,
                ATTR_PRIVATE_TRUE,
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, alias),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, rsaKey.getModulus()),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE_EXPONENT, rsaKey.getPrivateExponent())
        };
        p11.C_CreateObject(sessionId, attrs);
    }

    public void importX509Certificate(X509Certificate cert, String label, String id) throws PKCS11Exception, CertificateEncodingException {
        // Sized to the ten attributes added below, so toArray fills this array instead of
        // allocating another.
        CK_ATTRIBUTE certificateTemplate[] = new CK_ATTRIBUTE[10];
        List<CK_ATTRIBUTE> certificate = new ArrayList<>();
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
        // CKA_PRIVATE false makes the certificate a public object, unlike the private key created
        // by importRSAPrivateKey.
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, false));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.toCharArray()));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded()));
        // id is hex text decoded to raw bytes, e.g. "01ab" becomes the two bytes 0x01 and 0xAB.
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, hexStringToByteArray(id)));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, cert.getIssuerX500Principal().getEncoded()));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, cert.getSerialNumber().toByteArray()));
        certificate.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, cert.getEncoded()));
        p11.C_CreateObject(sessionId, certificate.toArray(certificateTemplate));
    }


    public XoPKCS11KeyPair generateRSAKeyPair(int keyLength, byte[] privateKeyId, byte[] publicKeyId) throws PKCS11Exception, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // The public template sets CKA_TOKEN false, so the public key is a session object, while
        // the private key is stored on the token; each gets its own caller-supplied CKA_ID.
        long[] rsaKeyHandles = p11.C_GenerateKeyPair(openSession(), new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, false),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, keyLength),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, publicKeyId)
            }, new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, privateKeyId),
        });
        XoPKCS11KeyPair kp = new XoPKCS11KeyPair();
        // C_GenerateKeyPair returns the public key handle first and the private key handle second.
        kp.publicHandle = rsaKeyHandles[0];
        kp.privateHandle = rsaKeyHandles[1];
        // The public key is read back while its session object still exists, giving callers a JCA
        // key independent of the session.
        kp.publicKey = exportRSAPublicKey(kp.publicHandle);
        return kp;
    }

    public RSAPublicKey exportRSAPublicKey(long rsaPubKeyHandle) throws PKCS11Exception, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        CK_ATTRIBUTE[] rsaPubKeyMaterial = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT)
        };
        // The token fills the two empty attributes in place; their values are then read as big
        // integers.
        p11.C_GetAttributeValue(openSession(), rsaPubKeyHandle, rsaPubKeyMaterial);
        BigInteger modulus = rsaPubKeyMaterial[0].getBigInteger();
        BigInteger publicExponent = rsaPubKeyMaterial[1].getBigInteger();
        // Naming the SunRsaSign provider yields a plain software RSA public key, not one bound to
        // the token.
        KeyFactory kf = KeyFactory.getInstance("RSA", "SunRsaSign");
        return (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
    }

    public long generateAES(int keyLength) throws PKCS11Exception {
        // Creates a persistent AES secret key and returns its handle; CKA_VALUE_LEN is in bytes,
        // so 32 asks for a 256-bit key.
        return p11.C_GenerateKey(openSession(),
                new CK_MECHANISM(PKCS11Constants.CKM_AES_KEY_GEN),
                new CK_ATTRIBUTE[] {
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_AES),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE_LEN, keyLength)
                }
        );
    }

    public byte[] wrapKey(int srcKeyHandle, int wrapKeyHandle) throws PKCS11Exception, NoSuchAlgorithmException {
	    // AES-CBC takes a 16-byte IV, filled here from a strong random source.
	    byte[] iv = new byte[16];
        SecureRandom.getInstanceStrong().nextBytes(iv);
	    // C_WrapKey takes the wrapping key before the key to wrap, the reverse of this method's
	    // parameter order; the int handles widen to long.
	    return p11.C_WrapKey(openSession(),
                new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC, iv),
                wrapKeyHandle, //wrapping key handle
                srcKeyHandle  //key to wrap
        );
    }

    public long unwrapKey(int wrappedKeyHandle, byte[] wrappedKeyData) throws PKCS11Exception {
        // Decrypts wrappedKeyData with RSA PKCS#1 v1.5 using the key at the first handle and
        // stores the result as a persistent AES secret key, returning its new handle.
        return p11.C_UnwrapKey(openSession(),
                new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS),
                wrappedKeyHandle,
                wrappedKeyData,
                new CK_ATTRIBUTE[] { //keytemplate
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_AES)
                }
        );
    }

    /**
     * Shared empty start value, so a search with no matches returns a zero-length array rather
     * than null.
     */
    private static final long[] LONG0 = new long[0];
	public long[] findObjects(CK_ATTRIBUTE[] attrs) throws PKCS11Exception {
	    long[] handles = LONG0;
	    // Starts a search on the shared session; PKCS#11 allows one active search per session, so
	    // C_FindObjectsFinal below must run before the next search can start.
	    p11.C_FindObjectsInit(openSession(), attrs);
	    while(true) {
            // Reads at most 100 handles per call; 250 matches arrive as 100, 100, 50 and then an
            // empty batch that ends the loop.
            long[] h = p11.C_FindObjects(openSession(), FINDOBJECTS_MAX);
            if(h.length == 0) {
              break;
            }
            handles = concat(handles, h);
        }
        p11.C_FindObjectsFinal(openSession());
	    return handles;
    }

    /**
     * When b1 is empty, b2 itself is returned without copying, so the first batch array is the
     * result until a second batch arrives.
     */
    static long[] concat(long[] b1, long[] b2) {
        if(b1.length == 0) {
          return b2;
        }
        long [] b = new long[b1.length + b2.length];
        System.arraycopy(b1, 0, b, 0, b1.length);
        System.arraycopy(b2, 0, b, b1.length, b2.length);
        return b;
    }
}
