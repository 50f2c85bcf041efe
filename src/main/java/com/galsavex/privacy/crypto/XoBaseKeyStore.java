/*
 * Provides the shared behavior of a key store tied to a named security provider. Subclasses supply
 * the key store type and provider name, and almost every operation reaches the store through
 * getKeyStore, which creates and loads an empty store the first time it is needed. Certificate
 * queries filter by extended and plain key usage. Signing first tries the provider's combined
 * algorithm and, when the failure chain shows a mechanism or key type rejection, hashes in
 * software and signs the DigestInfo with a raw RSA signature. The store password sits in one field
 * that the password dialog callback writes and importChain reads.
 */
package com.galsavex.privacy.crypto;

import com.galsavex.privacy.daemon.DaemonTask;
import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.model.KeyConfig;
import com.galsavex.privacy.model.X509Info;
import com.galsavex.privacy.ui.PasswordDialog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class XoBaseKeyStore extends DaemonTask implements IXoKeyStore {
    private static Logger log = LogManager.getLogger(XoBaseKeyStore.class);
    /**
     * Created once by getPasswordDialog and reused for every later prompt, so its listener always
     * writes into this instance's store password.
     */
    PasswordDialog passwordPromptDialog = null;
    /**
     * Stays null until getKeyStore or setKeyStore fills it; getKeyStore then hands back the same
     * instance until setKeyStore replaces it.
     */
    private KeyStore keyStore;
    private boolean available = false;
    /**
     * Cached result of Security.getProvider; a null lookup is not cached, so getProvider tries the
     * lookup again on the next call.
     */
    Provider provider = null;
    private IXoKeyStore.KEYSTORE_STATE state = IXoKeyStore.KEYSTORE_STATE.uninitialized;
    /**
     * Shared password, written by the dialog listener and read by importChain as the key entry
     * password, so importChain uses whatever value is held at call time.
     */
    private char[] _storepass;
    private PropertyChangeSupport support;
    /**
     * Set true when the password dialog is requested and set back to false when the dialog
     * listener runs or the protection callback finishes.
     */
    protected boolean inPassword = false;

    public XoBaseKeyStore()
    {
        support = new PropertyChangeSupport(this);
    }

    /**
     * @return the state
     */
    public IXoKeyStore.KEYSTORE_STATE getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(IXoKeyStore.KEYSTORE_STATE state) {
        this.state = state;
    }

    public char[] getStorePass() {
        return _storepass;
    }

    public void setStorePass(char[] password) {
        this._storepass = password;
    }

    /**
     * Builds the Signature by provider name. Failing to create it throws, but any failure while
     * initialising or checking is logged and reported as false, so callers cannot tell a bad
     * signature from a bad key.
     */
    public boolean verify(byte[] signed, byte[] signature, String signAlgorithm, PublicKey publicKey) {
        boolean pass = false;
        Signature signer;

        try {
            signer=Signature.getInstance(signAlgorithm, getProviderName());
        } catch ( Exception e ) {
            throw new RuntimeException("Error with signing algorithm " + signAlgorithm, e);
        }

        if (signer == null)
            throw new RuntimeException("'"+signAlgorithm+"' is not supported");

        try {

            signer.initVerify(publicKey);
            signer.update(signed);
            pass = signer.verify(signature);
        } catch (Exception ex) {
            pass = false;
            log.debug("Error generating RSA signature: " + ex);
        }
        return pass;

    }

    /**
     * Stores the private key and chain under alias, protected with the current store password; the
     * key store is created empty first if none has been set.
     */
    public void importChain(String alias, X509Certificate[] chain, PrivateKey pk) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        log.info("importing chain for alias => " + alias);
        this.getKeyStore().setKeyEntry(alias, pk, this.getStorePass(), chain);
    }

    public boolean login() {
        return true;
    }

    /**
     * The id is provider name, suffix, then "|" and keystore type. For example, name "P", empty
     * suffix and type "T" give "P|T". XoKeyStores uses it as the map key, and importX509
     * uses it in default aliases.
     */
    public String getId() {
        String n = (getProviderName() + getProviderSuffix());
        return n + "|" + getKeyStoreType();
    }

    public String getProviderSuffix() {
        return "";
    }

    public void setKeyStore(KeyStore store) {
        keyStore = store;
    }

    /**
     * On first use this creates a store of the subclass's type from the cached provider, loads it
     * with null stream and password so it starts empty, and marks it available. Later calls return
     * the same instance.
     */
    public KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        if (keyStore == null) {
            KeyStore store = KeyStore.getInstance(getKeyStoreType(), getProvider());
            store.load(null, null);
            setKeyStore(store);
            setAvailable(true);
        }
        return keyStore;
    }

    /**
     * Unlike getKeyStore, this builds the store through a KeyStore.Builder whose protection
     * parameter may block for a password; the result is returned but not cached in the keyStore
     * field.
     */
    protected KeyStore buildKeyStore() throws KeyStoreException {
        KeyStore.Builder builder =
                KeyStore.Builder.newInstance(getKeyStoreType(), null, getProtectionParameter());
        return builder.getKeyStore();
    }

    /**
     * Each call sets inPassword. The dialog and its listener are created only on the first call;
     * the listener copies the entered password into the store password, wakes the waiting thread,
     * closes the dialog and clears inPassword.
     */
    protected PasswordDialog getPasswordDialog()
    {
        inPassword = true;
        if (passwordPromptDialog == null)
            passwordPromptDialog =
                    new PasswordDialog("Login to token: " + this.getProvider().getName(), evt -> {
                        setStorePass(passwordPromptDialog.getPassword());

                        // wake the thread waiting in promptForPasswordBlocking
                        passwordPromptDialog.notifyPasswordEntered();
                        passwordPromptDialog.close();
                        inPassword = false;
                    });

        return passwordPromptDialog;

    }

    /**
     * Only a first callback that is a PasswordCallback gets an answer, and only on non-Windows
     * systems; in every other case the callbacks are left untouched.
     */
    protected KeyStore.ProtectionParameter getProtectionParameter() {
        return new KeyStore.CallbackHandlerProtection(callbacks -> {
            if ((callbacks.length > 0) && (callbacks[0] instanceof PasswordCallback)
                    && (LocalConfig.getOperatingSystem() != LocalConfig._OS.Windows)) {
                try {
                    ((PasswordCallback) callbacks[0]).setPassword(getPasswordDialog().promptForPasswordBlocking());
                }
                finally
                {
                    // Clears the flag even when the blocking prompt throws, so a failed prompt
                    // does not leave inPassword set.
                    inPassword = false;
                }
            }
        });
    }

    /**
     * Algorithm name and key size come from conf and are passed to the cached provider; any
     * failure, including a null provider lookup, surfaces as a RuntimeException wrapping the
     * cause.
     */
    public KeyPair generateKeys(KeyConfig conf) {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(conf.getAlgorithm(), getProvider());
            keyPairGenerator.initialize(conf.getKeyLength());
            keyPair = keyPairGenerator.generateKeyPair();
            return keyPair;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        support.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        support.removePropertyChangeListener(pcl);
    }

    /**
     * Exposed so subclasses and callers can notify listeners registered through
     * addPropertyChangeListener.
     */
    public void firePropertyChange(String name, Object oldThing, Object newThing) {
        support.firePropertyChange(name, oldThing, newThing);
    }

    /**
     * Returns only the certificates whose extended key usage list has at least one OID that
     * EXT_KEY_USAGE.getByOid maps to a non-null value; certificates without that extension are
     * skipped. Any failure is rethrown as a RuntimeException carrying the cause's message.
     */
    public List<X509Certificate> getX509Certificates() {


        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        try
        {
            KeyStore ks = getKeyStore();
            Enumeration<String> aliases = ks.aliases();

            while (aliases.hasMoreElements())
            {
                String kid = aliases.nextElement();
                X509Certificate o = (X509Certificate)ks.getCertificate(kid);

                boolean inc = false;
                // getExtendedKeyUsage is called a second time for the loop; inc only needs one
                // recognised OID, and later matches just log again.
                if (o.getExtendedKeyUsage() != null)
                {
                    for(String u : o.getExtendedKeyUsage())
                    {
                        EXT_KEY_USAGE eku = EXT_KEY_USAGE.getByOid(u);
                        if (eku != null)
                        {
                            log.debug("GetCertificates::Found permissible ext key usage => " + o.getSubjectDN().getName()
                                    + " / " + eku);
                            inc = true;
                        }
                    }

                }


                if (inc)
                    certs.add(o);
            }

            return certs;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot get certs: " + e.getLocalizedMessage(), e);
        }

    }

    /**
     * Converts every certificate that getX509Certificates keeps, pairing each with the key store
     * so X509Info can read store details; one failing conversion aborts the whole list.
     */
    public List<X509Info> getX509Infos() {


        List<X509Info> certs = new ArrayList<X509Info>();
        try
        {
            List<X509Certificate> ks = getX509Certificates();

            for(X509Certificate o : ks)
            {
                X509Info i = new X509Info(o, this.getKeyStore());
                certs.add(i);
            }

            return certs;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot get certs", e);
        }

    }

    /**
     * Single-usage form: a certificate qualifies when it has that key usage bit and any extended
     * key usage.
     */
    public List<X509Info> getCertificatesByUsage(KEY_USAGE usage) {
        return getCertificatesByUsage(new KEY_USAGE[]{ usage }, false);

    }

    /**
     * A certificate is kept only if it has at least one extended key usage, at least one requested
     * key usage bit set, and, when matchall is true, every requested bit set. For example, with
     * usages {A, B} and a certificate holding only A, it is kept when matchall is false and
     * dropped when it is true.
     */
    public List<X509Info> getCertificatesByUsage(KEY_USAGE[] usage, boolean matchall) {

        List<X509Info> certs = new ArrayList<X509Info>();

        List<X509Certificate> all = this.getX509Certificates();
        for(X509Certificate c : all)
        {
            boolean hasall = true;
            boolean hasone = false;
            boolean[] kusage = c.getKeyUsage();
            StringBuffer keyUsages = new StringBuffer();
            // With no key usage extension, hasone stays false, so such a certificate is never
            // returned here whatever matchall is.
            if (kusage != null) {
                for (KEY_USAGE ku : usage) {
                    try {

                        // An index outside the key usage array throws, is logged, and then counts
                        // neither as present nor as missing, so it cannot clear hasall.
                        boolean hasit = c.getKeyUsage()[ku.index()];
                        if (hasit) {
                            keyUsages.append("[" + ku.toString() + "] ");
                            hasone = true;
                        } else
                            hasall = false;
                    } catch (Exception e) {
                        log.info("Error with cert => " + c + ": " + e.getMessage());
                    }
                }
            }

            List<String> eusage = null;
            StringBuilder eus = new StringBuilder();
            try {
                eusage = c.getExtendedKeyUsage();
                if (eusage != null) {
                    for (String eu : eusage) {
                        eus.append("[" + eu + "] ");
                    }
                }

            } catch (CertificateParsingException e1) {
                log.error("Error parsing cert: " + e1.getLocalizedMessage(), e1);
            }

            // A parse failure leaves eusage null, which excludes the certificate just like an
            // empty list.
            boolean haseusage = ((eusage != null) && (eusage.size() > 0));

            if ((haseusage) && (hasone) && ((!matchall) || (hasall))) {
                log.debug("KeyUsageInfo => " + c.getSubjectDN().getName() + ": " + keyUsages.toString() + ": " +
                        eus.toString());
                try {

                    // Goes through the overridable conversion hook rather than the X509Info
                    // constructor; a failed conversion only drops that certificate.
                    certs.add(X509CertificateToX509Info(c, this.getKeyStore()));
                } catch (Exception e) {
                    log.warn("ERROR: unable to parse certificate " + e.getLocalizedMessage(), e);
                }
            }


        }

        return certs;
    }


    public X509Certificate getX509Certificate(String alias) throws KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException, IOException {
        return (X509Certificate) getKeyStore().getCertificate(alias);
    }

    /**
     * The serial argument is first used as an alias to find the certificate, then the alias the
     * store reports for that certificate is preferred, falling back to the argument. Any failure
     * during alias or key lookup is logged and yields null instead of an exception.
     */
    public PrivateKey getPrivateKey(String serial, char[] password) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        X509Certificate cert = getX509Certificate(serial);

        String alias = null;
        PrivateKey pk = null;

        try {
            alias = getKeyStore().getCertificateAlias(cert);
            alias = (alias != null) ? alias : serial;
            log.info("getPrivateKey::Loading alias: " + alias);

            pk = (PrivateKey) getKeyStore().getKey(alias, password);
        } catch (Exception e) {
            log.warn("Error loading " + serial + "/" + alias + " : " + e.getMessage(), e);
        }

        return pk;
    }

    /**
     * Signs with the cached provider. A failure is retried through signWithSoftwareHash only when
     * the chain shows a mechanism or key type rejection and the algorithm name starts with a
     * supported SHA family; otherwise it is rethrown wrapped.
     */
    public byte[] sign(byte[] data, String signAlgorithm, PrivateKey privateKey) {

        Signature signer;

        try {
            signer=Signature.getInstance(signAlgorithm, getProvider());
        } catch ( Exception e ) {
            throw new RuntimeException("Error with signing algorithm " + signAlgorithm, e);
        }

        if (signer == null)
            throw new RuntimeException("'"+signAlgorithm+"' is not supported");

        try {
            log.info("sign::algorithm=" + signAlgorithm + " provider=" + signer.getProvider().getName() + " keyType="
                    + privateKey.getClass().getName());

            signer.initSign(privateKey);
            signer.update(data);
            return signer.sign();
        } catch (Exception ex) {
            // If the token rejects the combined hash-and-sign mechanism, hash in software and
            // sign the DigestInfo with a raw NONEwithRSA signature instead.
            if (isMechanismRejection(ex) && digestInfoPrefixFor(signAlgorithm) != null) {
                log.warn("sign::Direct signing failed with mechanism rejection ({}), trying software hash fallback",
                        ex.getMessage(), ex);
                return signWithSoftwareHash(data, signAlgorithm, privateKey);
            }
            throw new RuntimeException("Error generating signature with " + signAlgorithm, ex);
        }
    }

    private static final long CKR_KEY_TYPE_INCONSISTENT     = 0x63L;
    private static final long CKR_MECHANISM_INVALID         = 0x70L;
    private static final long CKR_MECHANISM_PARAM_INVALID   = 0x71L;
    private static final String PKCS11_EXCEPTION_CLASS      = "sun.security.pkcs11.wrapper.PKCS11Exception";

    /**
     * Walk the exception chain looking for either:
     *  - a {@code sun.security.pkcs11.wrapper.PKCS11Exception} (detected by class name) carrying
     *    one of the mechanism or key type rejection error codes, or
     *  - a message in any cause naming such a rejection.
     *
     * The PKCS11Exception error code is read by reflection on {@code getErrorCode()}, so the
     * class is never referenced directly.
     */
    private static boolean isMechanismRejection(Throwable t) {
        // Each level of the cause chain is checked twice, by error code when it is a
        // PKCS11Exception and then by message text, so a wrapped exception whose message names the
        // rejection also matches.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (PKCS11_EXCEPTION_CLASS.equals(cur.getClass().getName())) {
                long code = readErrorCode(cur);
                if (code == CKR_MECHANISM_INVALID || code == CKR_MECHANISM_PARAM_INVALID
                        || code == CKR_KEY_TYPE_INCONSISTENT) {
                    return true;
                }
            }
            String msg = cur.getMessage();
            if (msg == null) continue;
            // Uppercasing makes the text match case-insensitive.
            String upper = msg.toUpperCase();
            if (upper.contains("CKR_MECHANISM_INVALID") ||
                    upper.contains("CKR_MECHANISM_PARAM_INVALID") ||
                    upper.contains("CKR_KEY_TYPE_INCONSISTENT") ||
                    upper.contains("MECHANISM NOT SUPPORTED")  ||
                    upper.contains("INITIALIZATION FAILED")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when getErrorCode is missing, fails, or returns something other than a Number; -1
     * equals none of the rejection codes, so such exceptions fall through to the message check.
     */
    private static long readErrorCode(Throwable cause) {
        try {
            Object code = cause.getClass().getMethod("getErrorCode").invoke(cause);
            if (!(code instanceof Number)) return -1L;
            return ((Number) code).longValue();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            log.debug("readErrorCode::reflection failed: " + ex.getMessage());
            return -1L;
        }
    }

    /**
     * DER DigestInfo prefixes (each ends with the OCTET STRING length byte; digest appended after).
     * These let us build the PKCS#1 v1.5 DigestInfo ourselves so only a raw RSA signature is needed.
     */
    private static byte[] digestInfoPrefixFor(String signAlgorithm) {
        // Matching is by name prefix after uppercasing, so "sha256withRSA" and "SHA-256withRSA"
        // select the same prefix. A null result tells sign that no fallback exists.
        if (signAlgorithm == null) return null;
        String upper = signAlgorithm.toUpperCase();
        if (upper.startsWith("SHA1") || upper.startsWith("SHA-1")) {
            return new byte[]{ 0x30,0x21,0x30,0x09,0x06,0x05,0x2b,0x0e,0x03,0x02,0x1a,0x05,0x00,0x04,0x14 };
        }
        if (upper.startsWith("SHA256") || upper.startsWith("SHA-256")) {
            return new byte[]{ 0x30,0x31,0x30,0x0d,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x01,
                    0x05,0x00,0x04,0x20 };
        }
        if (upper.startsWith("SHA384") || upper.startsWith("SHA-384")) {
            return new byte[]{ 0x30,0x41,0x30,0x0d,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x02,
                    0x05,0x00,0x04,0x30 };
        }
        if (upper.startsWith("SHA512") || upper.startsWith("SHA-512")) {
            return new byte[]{ 0x30,0x51,0x30,0x0d,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x03,
                    0x05,0x00,0x04,0x40 };
        }
        return null;
    }

    /**
     * Uses the same prefix tests as digestInfoPrefixFor, so a name that passed that check never
     * reaches the exception here. For example, "sha384withrsa" uppercases to "SHA384WITHRSA" and
     * yields "SHA-384".
     */
    private static String hashAlgoFor(String signAlgorithm) {
        String upper = signAlgorithm.toUpperCase();
        if (upper.startsWith("SHA1") || upper.startsWith("SHA-1")) return "SHA-1";
        if (upper.startsWith("SHA256") || upper.startsWith("SHA-256")) return "SHA-256";
        if (upper.startsWith("SHA384") || upper.startsWith("SHA-384")) return "SHA-384";
        if (upper.startsWith("SHA512") || upper.startsWith("SHA-512")) return "SHA-512";
        throw new IllegalArgumentException("Unsupported algorithm for software hash fallback: " + signAlgorithm);
    }

    /**
     * Hashes data with the JDK MessageDigest, places the digest right after the matching prefix in
     * one array, and signs that array with NONEwithRSA from the same provider. Any failure,
     * including an unsupported name, becomes a RuntimeException.
     */
    private byte[] signWithSoftwareHash(byte[] data, String signAlgorithm, PrivateKey privateKey) {
        try {
            byte[] digestInfoPrefix = digestInfoPrefixFor(signAlgorithm);
            if (digestInfoPrefix == null) {
                throw new IllegalArgumentException("Unsupported algorithm for software hash fallback: " + signAlgorithm);
            }
            MessageDigest md = MessageDigest.getInstance(hashAlgoFor(signAlgorithm));
            byte[] hash = md.digest(data);
            // The DigestInfo length is the prefix length plus the digest length, with the prefix
            // copied first and the digest filling the rest.
            byte[] digestInfo = new byte[digestInfoPrefix.length + hash.length];
            System.arraycopy(digestInfoPrefix, 0, digestInfo, 0, digestInfoPrefix.length);
            System.arraycopy(hash, 0, digestInfo, digestInfoPrefix.length, hash.length);

            Signature sig = Signature.getInstance("NONEwithRSA", getProvider());
            sig.initSign(privateKey);
            sig.update(digestInfo);
            log.info("sign::Software hash fallback succeeded for " + signAlgorithm);
            return sig.sign();
        } catch (Exception e) {
            throw new RuntimeException("Error generating RSA signature: " + e, e);
        }
    }

    /**
     * The default alias is the serial number, a dash and getId; serial 42 with id "P|T" gives
     * "42-P|T", so the same certificate imported into different stores gets distinct aliases.
     */
    public void importX509(X509Certificate cert, boolean trusted) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException
    {

        String alias = cert.getSerialNumber() + "-" + getId();
        importX509(alias, cert, trusted);
    }

    /**
     * Both branches store a certificate-only entry under alias, replacing whatever the alias held
     * before; the trusted branch also logs subject and issuer. Only KeyStoreException is wrapped
     * in a RuntimeException, and the other checked exceptions propagate as declared.
     */
    public void importX509(String alias, X509Certificate cert, boolean trusted) throws KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException, IOException {

        try {
            if (trusted) {
                // A null protection parameter is passed for the trusted certificate entry.
                KeyStore.ProtectionParameter protParam = null;
                KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(cert);

                log.info("Importing TRUSTED CA Cert, s:" + cert.getSubjectDN().getName() + ", i:" +
                        cert.getIssuerDN
                                ().getName());

                getKeyStore().setEntry(alias, entry, protParam);
            } else {

                getKeyStore().setCertificateEntry(alias, cert);

            }
        } catch (KeyStoreException e) {
            throw new RuntimeException("Error importing certificate [" + alias + "]: " + cert.getSubjectDN().getName() , e);
        }
    }

    /**
     * Becomes true only when getKeyStore creates the store, unless a caller sets it directly.
     */
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getCertificateAlias(X509Certificate c) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException,
            IOException {
        return getKeyStore().getCertificateAlias(c);
    }

    /**
     * Looks the provider up by the subclass's name and caches it; when no such provider is
     * installed this returns null, and later calls look again.
     */
    public Provider getProvider() {
        if (provider == null) {
            provider = Security.getProvider(getProviderName());
        }
        return provider;
    }

    public abstract String getKeyStoreType();

    public abstract String getProviderName();

    /**
     * Reads the JVM os.name property on every call; the password callback decides Windows handling
     * through LocalConfig instead.
     */
    public String getOperatingSystem() {
        String os = System.getProperty("os.name");
        log.debug("Using System Property: " + os);
        return os;
    }

    /**
     * Conversion hook used by getCertificatesByUsage, so subclasses can change how those results
     * are built without affecting getX509Infos.
     */
    protected X509Info X509CertificateToX509Info(X509Certificate c, KeyStore k) throws Exception {
        return new X509Info(c, k);
    }

    public void run() {


    }
}
