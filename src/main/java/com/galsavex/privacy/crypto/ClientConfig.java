package com.galsavex.privacy.crypto;

import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Client config object to aid in serialization of client configuration.
 *
 */
public class ClientConfig {

	/**
	 * The set drops duplicate IDs, and its iteration order is unspecified.
	 */
	private Set<String> keyStores = new HashSet<String>();
	private List<String> aliases;

	/**
	 * Add a key store to the list
	 * @param pKeyStoreId
	 */
	public void addKeyStore(String pKeyStoreId) {
		keyStores.add(pKeyStoreId);
	}

	/**
	 * Get the key store information
	 */
	public Set<String> getKeyStoreInfo() {
		return keyStores;
	}


	/**
	 * Get a list of all available cert usages
	 */
	public IXoKeyStore.KEY_USAGE [] getCertUsages()
	{
		return IXoKeyStore.KEY_USAGE.values();
	}

	/**
	 * Add an List of all alias names
	 * @param allAliases
	 */
	public void addAliases(List<String> allAliases) {
		// The list is stored by reference. It stays null until this is called.
		aliases = allAliases;
	}

	/**
	 * Get all alias names
	 */
	public List<String> getAllAliases() {
		return aliases;
	}

	public String getVersion() {
		// The result has the form "<operating system>-<version>".
		return LocalConfig.getOperatingSystem()+"-"+LocalConfig.getVersion();
	}
}
