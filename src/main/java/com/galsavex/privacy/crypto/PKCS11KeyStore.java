/*
 * Opens a hardware token's key store through the SunPKCS11 provider and imports certificates onto
 * the token. getProvider() chooses a slot, writes a temporary config naming it and registers the
 * configured provider. run() builds the key store, marks it available and fires a property change.
 * On a provider or key store failure it clears provider and key store and removes the registered
 * token provider. It then keeps the slot for a wrong PIN, with a message in the password dialog,
 * or otherwise moves to another slot. The fields provider, keyStore, slotIndex and slotPinned
 * carry this state between calls.
 */
package com.galsavex.privacy.crypto;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.ui.PasswordDialog;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11KeyStore extends XoBaseKeyStore {
    private static Logger log = LogManager.getLogger(PKCS11KeyStore.class);

    public static final String PKCS11_MISSING_MESSAGE = "PKCS11 not found";
    public static final String KS_TYPE = "PKCS11";
    public static final String KS_PROVIDER = "SunPKCS11";
    public static final String KS_ID = KS_PROVIDER + "|" + KS_TYPE;
    public static final String TOKEN_PROVIDER = KS_PROVIDER + "-eToken";

    // Property name fired by run() once buildKeyStore() succeeds.
    private static final String KEY_STORE_LOAD = "refresh";

    /**
     * Cached by getProvider(); run() sets it back to null after a failure so the next call
     * configures a new provider.
     */
    Provider provider = null;
    /**
     * Null means the key store must be rebuilt; getKeyStore() and run() fill it, and run() clears
     * it on failure.
     */
    KeyStore keyStore = null;
    KeyStore.Builder builder = null;
    /**
     * Built once by getXoPKCS11() and not reset here, so it keeps the slot config from its first
     * creation.
     */
    private XoPKCS11 p11 = null;

    @Override
    public void init() {
        // Only the state changes here; provider, key store and slot are set up lazily by later
        // calls.
        setState(IXoKeyStore.KEYSTORE_STATE.initializing);
    }

    @Override
    public String getProviderSuffix() {
        // For example, a configured token name of "T1" yields "-T1".
        return "-" + LocalConfig.getPKCS11TokenName();
    }

    @Override
    public boolean login() {
        PasswordDialog pd = getPasswordDialog();
        pd.show();

        return true;
    }

    @Override
    public String getKeyStoreType() {
        return KS_TYPE;
    }

    @Override
    public String getProviderName() {
        return KS_PROVIDER;
    }

    @Override
    public Provider getProvider() {
        // Slot selection and config writing happen once per attempt; the cached provider is reused
        // until run() clears it.
        if( provider == null ) {
            // Enumeration runs only while unpinned; a non-PIN failure in run() unpins, so the next
            // call enumerates again.
            if( !slotPinned ) {
                Long enumerated = findPreferredSlot(LocalConfig.getPKCS11LibraryPath());
                if( enumerated != null ) {
                    slotIndex = enumerated;
                    slotPinned = true;
                    log.info("getProvider::Pinned slot via enumeration: " + slotIndex);
                }
            }
            log.info("getProvider::Trying slot: " + slotIndex);

            Provider p = super.getProvider();
            // configure() returns a new provider instance set up from the config file path that
            // getPKCS11Config() returns.
            provider = p.configure(getPKCS11Config());

            // Security.addProvider() does nothing when a provider of the same name is already
            // registered, which is why run() removes the old one after a failure.
            Security.addProvider(provider);

            dumpProviders();
        }
        return provider;
    }

    /**
     * The PKCS#11 return value for a rejected PIN, compared with the code read from the exception.
     */
    private static final long CKR_PIN_INCORRECT = 0xA0L;
    private static final String PKCS11_EXCEPTION_CLASS = "sun.security.pkcs11.wrapper.PKCS11Exception";

    // Reads getErrorCode() reflectively; returns -1 when it cannot be read.
    private static long readErrorCode(Throwable cause) {
        try {
            Object code = cause.getClass().getMethod("getErrorCode").invoke(cause);
            if (code instanceof Number == false) return -1L;
            return ((Number) code).longValue();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            log.debug("readErrorCode::reflection failed: " + ex.getMessage());
            return -1L;
        }
    }

    // Walks the cause chain looking for CKR_PIN_INCORRECT, by error code or by message.
    private boolean isPinIncorrect(Exception e) {
        Throwable cause = e;
        while (cause != null) {
            // A matching exception with a readable code is decided by that code alone and its
            // message is skipped. A code of -1 falls through to the message test.
            if (PKCS11_EXCEPTION_CLASS.equals(cause.getClass().getName())) {
                long code = readErrorCode(cause);
                if (code == CKR_PIN_INCORRECT) return true;
                if (code != -1L) {
                    cause = cause.getCause();
                    continue;
                }
            }
            // Any other throwable in the chain is tested by its message text.
            if (cause.getMessage() != null && cause.getMessage().contains("CKR_PIN_INCORRECT")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public void run() {
        // Kept only for the log messages below.
        boolean hasKeyStore = keyStore != null;

        // Nothing is done while the store is already available or while a password prompt is in
        // progress.
        if( !isAvailable() && !inPassword ) {
            try {
                // Calling getProvider() inside this log line is what configures and registers the
                // provider before buildKeyStore() runs.
                log.info("run:" + "keyStoreId: " + getProvider());

                KeyStore p11keyStore = buildKeyStore();
                // A null result leaves all state unchanged and fires no event.
                if( p11keyStore != null ) {
                    // The aliases are only logged.
                    Enumeration<String> aliases = p11keyStore.aliases();
                    while( aliases.hasMoreElements() ) {
                        log.debug("run:" + "keyStore alias: " + aliases.nextElement());
                    }
                    log.debug("run:" + "keyStore hash code: " + p11keyStore.hashCode());
                    keyStore = p11keyStore;
                    setAvailable(true);
                    firePropertyChange(KEY_STORE_LOAD, this, this);
                }

            } catch( ProviderException  | KeyStoreException xx ) {
                // A wrong PIN keeps the current slot; any other failure unpins and
                // moves to the next slot.
                boolean pinIncorrect = isPinIncorrect(xx);
                // slotPinned is cleared before incrementIdx(), so the index still moves. For
                // example, pinned slot 5 becomes 6, and the next getProvider() may enumerate and
                // pin again.
                if (!pinIncorrect) {
                    slotPinned = false;
                    incrementIdx();
                }

                // Clearing both makes getProvider() and getKeyStore() rebuild on their next call.
                provider = null;
                keyStore = null;

                setAvailable(false);

                // Drop the registered SunPKCS11-eToken provider so the next pass
                // registers a freshly configured one.
                Security.removeProvider(TOKEN_PROVIDER);

                dumpProviders();

                log.error("Error in dCall:"
                        + "has keyStore: " + hasKeyStore
                        + " e => " + xx.getLocalizedMessage(), xx);

                // invokeLater makes the dialog change on the Swing event dispatch thread.
                if (pinIncorrect && passwordPromptDialog != null) {
                    SwingUtilities.invokeLater(() ->
                        passwordPromptDialog.setMessage("Incorrect PIN. Please try again.", true));
                }
            } catch( Exception xx ) {
                log.debug("dCall:"
                        + "has keyStore: " + hasKeyStore
                        + " e => " + xx.getLocalizedMessage(), xx);
            }
        }
    }

    /**
     * Logs each registered provider's name, info and configured flag under its position.
     */
    private void dumpProviders() {
        int i = 0;
        for( Provider x : Security.getProviders() ) {
            log.debug("Provider[" + i + "]: " + x.getName());
            log.debug("Provider[" + i + "]: " + x.getInfo());
            log.debug("Provider[" + i + "]: " + x.isConfigured());
            i++;
        }
    }


    /**
     * With slotIndex 2, the line "slot=2" is appended to the OS-specific config. The path of the
     * written temporary file is returned, not its contents.
     */
    protected String getPKCS11Config() {
        LocalConfig._OS os = LocalConfig.getOperatingSystem();

        String pkcs11config = LocalConfig.getPkcs11Config(os);

        // Append the slot index so SunPKCS11 opens the selected slot.
        String pkcs11configWSlot = pkcs11config + System.lineSeparator() + "slot=" + slotIndex;

        Path pkcs11ConfigPath = LocalConfig.writeTempFile(pkcs11configWSlot);
        String fpath = pkcs11ConfigPath.toString();

        log.debug("getPKCS11Config::Reading config {slot: " + slotIndex + "} => " + pkcs11ConfigPath.toString());

        return fpath;
    }


    @Override
    public KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        // A cached store is returned as is, without checking that the token is still present.
        if( keyStore != null ) {
            return keyStore;
        }

        KeyStore k = null;

        // On KeyStoreException this returns null and leaves the store unavailable; the other
        // declared exceptions reach the caller.
        try {

            k = buildKeyStore();

            setAvailable(true);

            keyStore = k;

        } catch( KeyStoreException ke ) {
            log.warn("Cannot open PKCS11 Keystore. You may need to reinsert the PKCS11 token.", ke);
            setAvailable(false);
        }

        return k;
    }


    @Override
    public void importX509(String alias, X509Certificate cert, boolean trust) {
        try {
        	// The alias is passed as both of the two string arguments. The local variable shadows
        	// the field, but getXoPKCS11() still caches the instance in the field.
        	XoPKCS11 p11 = getXoPKCS11();
            p11.importX509Certificate(cert, alias, alias);
        } catch( CertificateEncodingException | IOException | PKCS11Exception e ) {
            log.warn("ERROR::Cannot import " + alias + " : " + e.getLocalizedMessage(), e);
            // Import failures reach callers as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public XoPKCS11 getXoPKCS11() throws IOException, PKCS11Exception {
        // The config uses slotIndex as it is on the first call; later slot changes do not reach
        // the cached instance.
        if( this.p11 == null ) {
            XoPKCS11Config xoc = new XoPKCS11Config();

            xoc.config        = this.getPKCS11Config();
            xoc.libraryPath   = LocalConfig.getPKCS11LibraryPath();

            p11 = XoPKCS11.getInstance(xoc);
        }
        return this.p11;
    }

    // ==
    // Private Fields
    // ==

    private long slotIndex = 0;

    /**
     * When true, slotIndex is pinned to a runtime-enumerated slot and incrementIdx()
     * is a no-op. Set in getProvider() when findPreferredSlot() returns a
     * non-null slot; left false when enumeration yields nothing so the rotation
     * fallback still works.
     */
    private boolean slotPinned = false;

    /**
     * Inclusive upper bound, so unpinned rotation covers eight positions, 0 through 7.
     */
    private static final int PKCS11_SLOT_IDX_MAX = 7;

    /**
     * Enumerate PKCS#11 slots via the low-level PKCS11 wrapper (not the SunPKCS11
     * Provider) to find the SafeNet eToken slot. Returns the slotId suitable for the
     * "slot=" directive in SunPKCS11 config, or null if enumeration fails or no
     * library path is configured (caller falls back to the slotIndex rotation).
     *
     * Selection policy:
     *   - Prefer the first slot whose token label contains "eToken" (case-insensitive)
     *     or whose manufacturerID contains "SafeNet" (case-insensitive).
     *   - If no match but exactly one slot present, use it.
     *   - Otherwise return null — caller falls back to rotation.
     */
    private static Long findPreferredSlot(String libraryPath) {
        if (libraryPath == null || libraryPath.isEmpty()) return null;
        try {
            PKCS11 p = PKCS11.getInstance(
                libraryPath, "C_GetFunctionList", null, false);
            // Passing true asks PKCS#11 for only the slots that have a token present.
            long[] slots = p.C_GetSlotList(true);
            if (slots == null || slots.length == 0) return null;

            Long firstSafeNet = null;
            for (long slotId : slots) {
                CK_TOKEN_INFO info;
                try {
                    info = p.C_GetTokenInfo(slotId);
                } catch (Exception e) {
                    log.debug("findPreferredSlot::C_GetTokenInfo failed for slot " + slotId + ": " + e.getMessage());
                    continue;
                }
                // PKCS#11 pads these fixed-width fields with spaces, hence the trim before
                // matching.
                String label = new String(info.label).trim();
                String manufacturer = new String(info.manufacturerID).trim();
                log.info("findPreferredSlot::slot=" + slotId + " label='" + label + "' manufacturer='" + manufacturer + "'");
                // Only the first matching slot is kept, but the loop goes on so that every slot is
                // logged.
                if (firstSafeNet == null
                    && (manufacturer.toLowerCase().contains("safenet")
                        || label.toLowerCase().contains("etoken"))) {
                    firstSafeNet = slotId;
                }
            }
            if (firstSafeNet != null) return firstSafeNet;
            // Degenerate case: single-slot system, use it unconditionally.
            return slots.length == 1 ? slots[0] : null;
        } catch (Throwable t) {
            log.warn("findPreferredSlot::enumeration failed, falling back to rotation", t);
            return null;
        }
    }

    private void incrementIdx() {
        if (slotPinned) {
            // Slot was pinned by enumeration in getProvider(); do not rotate.
            return;
        }
        // Wraps around: 6 becomes 7, and 7 goes back to 0.
        if( slotIndex >= PKCS11_SLOT_IDX_MAX ) {
            slotIndex = 0;
        } else {
            slotIndex++;
        }
    }

}
