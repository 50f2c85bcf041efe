/*
 * Command-line diagnostic that initializes the keystore registry and, for each configured keystore
 * id, prints the id, the underlying KeyStore type and its aliases. Keystore exceptions propagate
 * out of main.
 */
package com.galsavex.privacy.ui;

import com.galsavex.privacy.crypto.XoKeyStores;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;

public class PKCS11Test
{

	public static void main(String[] args) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		var ks = XoKeyStores.getInstance();
		ks.init();
		for(String k: ks.getConfig(null).getKeyStoreInfo())
		{
			var s = ks.getKeyStore(k);
			System.out.println("KSID => "+ s.getId());
			var keys = s.getKeyStore();

			System.out.println("KS => "+ keys.getType());
			var aliases = keys.aliases();
			System.out.println(Collections.list(aliases));

		}


	}

}
