package com.galsavex.privacy.crypto;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.model.KeyConfig;
import com.galsavex.privacy.model.X509Import;
import com.galsavex.privacy.model.X509Info;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps store id (getId) to store. A store with an id already present replaces the earlier entry.
 */
public class XoKeyStores extends HashMap<String, IXoKeyStore> implements PropertyChangeListener
{
    private static Logger log = LogManager.getLogger(XoKeyStores.class);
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

    private static XoKeyStores _instance = null;

    /**
     * Creates the shared instance on first use. It is empty until init() is called.
     */
    public static XoKeyStores getInstance()
    {
        if (_instance == null)
            _instance = new XoKeyStores();
        return _instance;
    }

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

    public synchronized List<IXoKeyStore> getAvailableKeyStores(){
        // Snapshot of the stores whose isAvailable is true at call time.
        return this.values().stream().filter(c -> c.isAvailable()).collect(Collectors.toList());
    }

    private long getPollingInterval() {
        return PKCS11_POLLING_INTERVAL_MS;
    }

    /**
     * Any event whose new value is a keystore registers it under its id. A null new value is
     * ignored, and a value of another type fails the cast and is only logged.
     */
    public synchronized void propertyChange(PropertyChangeEvent event)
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

    public ClientConfig getConfig()
    {
        return getConfig(null);
    }

    /**
     * Lists the available stores, or only the one with the given id when it is not null, with the
     * alias names they hold.
     */
    public ClientConfig getConfig(String keyStoreId)
    {
        ClientConfig c = new ClientConfig();
        List<String> aliases = new ArrayList<String>();
        for (IXoKeyStore ks : getAvailableKeyStores())
        {
            if (keyStoreId != null && !keyStoreId.equals(ks.getId()))
                continue;
            c.addKeyStore(ks.getId());
            try
            {
                aliases.addAll(Collections.list(ks.getKeyStore().aliases()));
            }
            catch (Exception e)
            {
                log.warn("WARNING::Could not list aliases of " + ks.getId() + "::" + e.getLocalizedMessage(), e);
            }
        }
        c.addAliases(aliases);
        return c;
    }

    public IXoKeyStore getKeyStore(String id)
    {
        return get(id);
    }

    private IXoKeyStore getRequiredKeyStore(String id)
    {
        IXoKeyStore ks = get(id);
        if (ks == null)
            throw new RuntimeException("ERROR: Unknown KeyStore ID " + id);
        return ks;
    }

    public KeyPair generateKeyPair(KeyConfig conf)
    {
        return getRequiredKeyStore(conf.getKeyStoreId()).generateKeys(conf);
    }

    /**
     * The key id has the form provider|type|alias.
     */
    public byte[] sign(String keyId, byte[] data, String algo) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException
    {
        KeyInfo ki = new KeyInfo(keyId.split("\\|", 3));
        IXoKeyStore ks = getRequiredKeyStore(ki.getStoreId());
        PrivateKey pk = ks.getPrivateKey(ki.getAlias(), ks.getStorePass());
        if (pk == null)
            throw new RuntimeException("ERROR: No private key for " + keyId);
        return ks.sign(data, algo, pk);
    }

    public byte[] sign(String keyId, byte[] data, String algo, String sessionId) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException
    {
        log.info("sign::keyId " + keyId + ", session " + sessionId);
        return sign(keyId, data, algo);
    }

    public X509Certificate getX509Certificate(String keyId) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException
    {
        KeyInfo ki = new KeyInfo(keyId.split("\\|", 3));
        X509Certificate c = getRequiredKeyStore(ki.getStoreId()).getX509Certificate(ki.getAlias());
        if (c == null)
            throw new RuntimeException("ERROR: No certificate for " + keyId);
        return c;
    }

    /**
     * The leaf is X509Pem, or the first of X509Chain when X509Pem is missing. With ExtPrivateKey
     * (a PKCS#8 PEM) the whole chain goes in as one key entry under the alias; otherwise the leaf
     * is stored under the alias and the rest of the chain under their default aliases.
     */
    public List<X509Info> importX509(X509Import imp) throws Exception
    {
        IXoKeyStore ks = getRequiredKeyStore(imp.getKeyStoreId());
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        if (imp.getX509Pem() != null)
            chain.add(parseCertificate(imp.getX509Pem()));
        if (imp.getX509Chain() != null)
            for (String pem : imp.getX509Chain())
                chain.add(parseCertificate(pem));

        X509Certificate leaf = chain.get(0);
        if (imp.getExtPrivateKey() != null)
        {
            String b64 = imp.getExtPrivateKey().replaceAll("-----[A-Z ]+-----", "");
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(b64));
            PrivateKey pk = KeyFactory.getInstance(leaf.getPublicKey().getAlgorithm()).generatePrivate(spec);
            ks.importChain(imp.getAlias(), chain.toArray(new X509Certificate[0]), pk);
        }
        else
        {
            ks.importX509(imp.getAlias(), leaf, false);
            for (X509Certificate c : chain.subList(1, chain.size()))
                ks.importX509(c, false);
        }

        List<X509Info> infos = new ArrayList<X509Info>();
        for (X509Certificate c : chain)
            infos.add(new X509Info(c, ks.getKeyStore()));
        return infos;
    }

    private static X509Certificate parseCertificate(String pem) throws CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
    }

    public void deleteEntry(String keyStoreId, String alias) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException
    {
        getRequiredKeyStore(keyStoreId).getKeyStore().deleteEntry(alias);
    }

    public List<X509Info> findX509ByUsage(IXoKeyStore.KEY_USAGE usage)
    {
        List<X509Info> certs = new ArrayList<X509Info>();
        for (IXoKeyStore ks : getAvailableKeyStores())
            certs.addAll(ks.getCertificatesByUsage(usage));
        return certs;
    }
}
