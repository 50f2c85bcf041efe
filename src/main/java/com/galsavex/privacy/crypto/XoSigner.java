/*
 * Implements the Signer interface over a key held in XoKeyStores, chosen by keyId. The constructor
 * looks up that key's certificate once and caches its Base64 DER, subject name and an XML KeyInfo
 * block, which the getters return unchanged. sign passes the data and hash algorithm name to
 * XoKeyStores and Base64-encodes the signature bytes it gets back. getKeyInfo builds the KeyInfo
 * element as a DOM tree and serializes it to a string.
 */
package com.galsavex.privacy.crypto;

import com.renridex.cryptoimpl.Signer;
import com.renridex.exception.ink.InkCryptoException;
import com.renridex.exception.ink.InkException;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XoSigner implements Signer {
	private String dn;
	/**
	 * Serialized KeyInfo XML produced by getKeyInfo(X509Certificate) in the constructor.
	 */
	private String keyInfo;
	/**
	 * Base64 of the certificate's DER encoding, built once in the constructor.
	 */
	private String cert;
	private X509Certificate x509;
	private String sigalgo;
	private String keyId = null;
	
	public XoSigner(String keyId, String sessionId, String sigalgo) {
		// Any failure here, including a missing certificate or an unsupported key algorithm from
		// getKeyInfo, becomes an InkCryptoException with INTERNAL_ERROR and the original cause
		// attached.
		try {
            this.setKeyId(keyId);
            this.sigalgo = sigalgo;
            this.x509 = XoKeyStores.getInstance().getX509Certificate(keyId);
            this.keyInfo = getKeyInfo(x509);
            this.cert = java.util.Base64.getEncoder().encodeToString(x509.getEncoded());
            this.dn = x509.getSubjectDN().getName();
            
        }
        catch(Exception e) {
        	throw new InkCryptoException(InkCryptoException.INTERNAL_ERROR, "XoSigner construction: " + e.getMessage(), e);
        }
	}

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    @Override
	public String getDn() throws InkException {
		return dn;
	}

	@Override
	public String sign(byte[] data, String hashAlgo) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// Only keyId is handed to XoKeyStores, which does the signing and returns the raw
		// signature bytes encoded below.
		byte[] signedbytes = XoKeyStores.getInstance().sign(keyId, data, hashAlgo);
        return java.util.Base64.getEncoder().encodeToString(signedbytes);
	}

	@Override
	public String pkcs7Sign(byte[] data) throws InkException {
		return null;
	}

	@Override
	public String getKeyInfo() throws InkException {
		return keyInfo;
	}

	@Override
	public String getX509Certificate() throws InkException {
		return cert;
	}

	@Override
	public String getSignatureAlgo() throws InkException {
		return sigalgo;
	}

  /**
   * Builds KeyInfo with a KeyValue child, then an X509Data child holding issuer and serial,
   * subject name and the Base64 certificate. Only RSA and DSA public keys are accepted; any other
   * algorithm throws InkCryptoException, which the catch below rewraps as a RuntimeException.
   */
  public static String getKeyInfo(X509Certificate cert) {
    String ret = null;
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      // Secure processing is switched on for both the transformer factory and the builder factory.
      tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document elementFactory = builder.newDocument();

      Element keyInfo = elementFactory.createElement("KeyInfo");
      Element keyValue = elementFactory.createElement("KeyValue");
      Element x509Data = elementFactory.createElement("X509Data");
      Element x509IssuerSerial = elementFactory.createElement("X509IssuerSerial");
      Element x509IssuerName = elementFactory.createElement("X509IssuerName");
      Element x509SerialNumber = elementFactory.createElement("X509SerialNumber");
      Element x509SubjectName = elementFactory.createElement("X509SubjectName");
      Element x509Certificate = elementFactory.createElement("X509Certificate");

      Text certText = elementFactory.createTextNode(java.util.Base64.getEncoder().encodeToString(cert.getEncoded()));
      // The serial number is written in decimal, e.g. a serial of 4096 becomes the text "4096".
      Text serial = elementFactory.createTextNode(cert.getSerialNumber().toString());
      // The issuer text is the RFC 2253 form of the X500 principal, while the subject below comes
      // from getSubjectDN().getName().
      Text issuer = elementFactory.createTextNode(cert.getIssuerX500Principal().getName());
      Text subject = elementFactory.createTextNode(cert.getSubjectDN().getName());


      String algo = cert.getPublicKey().getAlgorithm();

      if(algo.equals("RSA")) {
        Element rsaKeyValue = elementFactory.createElement("RSAKeyValue");
        Element modulus = elementFactory.createElement("Modulus");
        Element exponent = elementFactory.createElement("Exponent");
        RSAPublicKey pubKey = (RSAPublicKey)cert.getPublicKey();
        // toByteArray gives the two's-complement form, so a 2048-bit modulus with its top bit set
        // yields 257 bytes with a leading zero; an exponent of 65537 becomes bytes 01 00 01,
        // encoded as "AQAB".
        Text modText = elementFactory.createTextNode(java.util.Base64.getEncoder().encodeToString(pubKey.getModulus().toByteArray()));
        Text expText = elementFactory.createTextNode(java.util.Base64.getEncoder().encodeToString(pubKey.getPublicExponent().toByteArray()));
        modulus.appendChild(modText);
        exponent.appendChild(expText);
        rsaKeyValue.appendChild(modulus);
        rsaKeyValue.appendChild(exponent);
        keyValue.appendChild(rsaKeyValue);
      }
      else if(algo.equals("DSA")) {
        Element dsaKeyValue = elementFactory.createElement("DSAKeyValue");
        Element y = elementFactory.createElement("Y");
        // Y is left empty
        dsaKeyValue.appendChild(y);
        keyValue.appendChild(dsaKeyValue);
      }
      else throw new InkCryptoException(InkCryptoException.SIGNING_ALGO_NOT_SUPPORTED, algo + " not supported");
      keyInfo.appendChild(keyValue);

      x509IssuerName.appendChild(issuer);
      x509SerialNumber.appendChild(serial);
      x509IssuerSerial.appendChild(x509IssuerName);
      x509IssuerSerial.appendChild(x509SerialNumber);
      x509SubjectName.appendChild(subject);
      x509Certificate.appendChild(certText);
      x509Data.appendChild(x509IssuerSerial);
      x509Data.appendChild(x509SubjectName);
      x509Data.appendChild(x509Certificate);
      keyInfo.appendChild(x509Data);
      StringWriter sw = new StringWriter();
      Transformer transformer = tf.newTransformer();
      // Only the keyInfo subtree is serialized; default output properties apply, so an XML
      // declaration precedes the element.
      transformer.transform(new DOMSource(keyInfo), new StreamResult(sw));
      sw.close();
      ret = sw.toString();
    }
    catch(Exception e) {
      throw new RuntimeException("Error creating KeyInfo block: " + e.getMessage(), e);
    }

    return ret;
  }

}
