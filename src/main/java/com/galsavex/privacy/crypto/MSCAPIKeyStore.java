/*
 * Binds the base key store to the Windows personal certificate store through SunMSCAPI; init
 * registers the provider, opens the store and marks it available.
 */
package com.galsavex.privacy.crypto;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * MSCAPI KeyStore
 *
 */
public class MSCAPIKeyStore extends XoBaseKeyStore {

	public final static String KS_TYPE = "Windows-MY";
	public final static String KS_PROVIDER = "SunMSCAPI";
	public final static String KS_ID = KS_PROVIDER+"|"+KS_TYPE;

	@Override
	public String getKeyStoreType() {
		return KS_TYPE;
	}

	@Override
	public String getProviderName() {
		return KS_PROVIDER;
	}

	@Override
	public void init() {
	    try {
	    	
	    	Provider p =  getProvider();
	    	Security.addProvider(p);	        
	        KeyStore keyStore = KeyStore.getInstance(KS_TYPE,getProvider());
	        // A null stream and password are passed, since nothing is read from a file.
	        keyStore.load(null, null);
	        setKeyStore(keyStore);
	        setAvailable(true);
	        
	    } catch (Exception e) {
	        // Failures surface unchecked with the provider name, and availability stays unset.
	        throw new RuntimeException("ERROR::Could not instantiate keystore: " + getProviderName(), e);
	    }
    }
}
