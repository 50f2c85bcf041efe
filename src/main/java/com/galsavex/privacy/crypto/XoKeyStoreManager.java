package com.galsavex.privacy.crypto;

import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps store id (getId) to store. A store with an id already present replaces the earlier entry.
 */
public class XoKeyStoreManager extends HashMap<String, IXoKeyStore> implements PropertyChangeListener
{
    private static Logger log = LogManager.getLogger(XoKeyStoreManager.class);
    private static final long serialVersionUID = 1L;
    // We will check for PKCS11 compatible security tokens every 3 seconds
    public static final long PKCS11_POLLING_INTERVAL_MS = 3000L;

    /**
     * Stores are created in the array order below. Windows and macOS set a system store; Linux has
     * none, so getSystemKeyStore returns null there.
     */
    public static enum KEY_STORE_TYPES { MSCAPIKeyStore, PKCS11KeyStore, AppleKeyStore }

    private static final KEY_STORE_TYPES[] _win32Stores = {
            KEY_STORE_TYPES.MSCAPIKeyStore,
            KEY_STORE_TYPES.PKCS11KeyStore };

    private static final KEY_STORE_TYPES[] _unixStores = {
            KEY_STORE_TYPES.PKCS11KeyStore };

    private static final KEY_STORE_TYPES[] _osxStores = {
            KEY_STORE_TYPES.AppleKeyStore,
            KEY_STORE_TYPES.PKCS11KeyStore };



    private IXoKeyStore systemKeyStore = null;

    public void init()
    {
        // self populate the keystore providers based on the operating system installed
        LocalConfig._OS o = LocalConfig.getOperatingSystem();

        // An operating system outside these three cases leaves the array empty, so no stores are
        // created.
        KEY_STORE_TYPES kss[] = {};
        switch(o)
        {

            case Linux:
                kss = _unixStores;
                break;
            case OSX:
                kss = _osxStores;
                break;
            case Windows:
                kss = _win32Stores;
                break;

        }

        instantiateKeyStores(kss);

    }

    private void instantiateKeyStores(KEY_STORE_TYPES[] kss) {
        for(KEY_STORE_TYPES t : kss)
        {
            try
            {
                IXoKeyStore ks = null;
                switch(t)
                {
                    case MSCAPIKeyStore:
                        ks = new MSCAPIKeyStore();
                        systemKeyStore = ks;
                        break;
                    case PKCS11KeyStore:
                        ks = new PKCS11KeyStore();
                        // Polling starts before the store is put in the map or initialised. Stores
                        // the poller reports later reach the map through propertyChange.
                        XoPKCS11TokenPoller.startPolling(getPollingInterval(), (PKCS11KeyStore) ks);
                        ks.addPropertyChangeListener(this);

                        break;
                    case AppleKeyStore:
                        ks = new AppleKeyStore();
                        systemKeyStore = ks;
                        break;
                }

                // put runs before init, so a store whose init throws stays in the map, and may
                // still be the system store. The error is logged and the next type is tried.
                if (ks != null) {
                    put(ks.getId(), ks);
                    ks.init();
                }

            }
            catch (Exception e)
            {
                log.warn("WARNING::Could not instantiate keystore " + t + "::" + e.getLocalizedMessage(), e);
            }

        }

    }

    public IXoKeyStore getSystemKeyStore()
    {
        return systemKeyStore;
    }

    public List<IXoKeyStore> getAvailableKeyStores(){
        // Snapshot of the stores whose isAvailable is true at call time.
        List<IXoKeyStore> aks = this.values().stream().filter(c -> (c.isAvailable())).collect(Collectors.toList());
        return aks;
    }

    private long getPollingInterval() {
        return PKCS11_POLLING_INTERVAL_MS;
    }

    /**
     * Any event whose new value is a keystore registers it under its id. A null new value is
     * ignored, and a value of another type fails the cast and is only logged.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        try
        {
            IXoKeyStore ks = (IXoKeyStore) event.getNewValue();
            if (ks != null) {
                put(ks.getId(), ks);
            }

        }
        catch (Exception e)
        {
            log.warn("WARNING::Could not instantiate keystore " + event.getPropertyName() + "::" + e.getLocalizedMessage(), e);
        }
    }
}
