package com.galsavex.privacy.controller.utility;

import com.renridex.cryptoimpl.Signer;
import com.renridex.exception.ink.DataFormatException;
import com.renridex.exception.ink.InkException;
import com.renridex.exception.ink.InkIOException;
import com.galsavex.privacy.controller.utilities.XmlUtils;
import com.galsavex.privacy.crypto.Base64;

import java.util.Enumeration;

import net.n3.nanoxml.IXMLElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class can be used to sign documents. Given a signer (only a
 * signer, not an entire cipher), and a document (in the form of a string), this
 * class will find and sign the SignatureValue element in the canonicalized
 * document, and return the document with the SignatureValue replaced by the
 * constructed signature. An optional WinVerifier can be provided to verify
 * the signature.
 * 
 * 
 */
public class DocumentSigner {

	private static Logger log = LogManager.getLogger(DocumentSigner.class);

	private Signer m_signer;
	private String m_canonicalizedDoc;
	private WinVerifier m_verifier;

	/**
	 * Basic constructor for a DocumentSigner. Verification of signatures using
	 * a WinVerifier will not be possible when using this constructor.
	 * 
	 * @param pSigner
	 *            The signer to use to sign digests
	 * @param pCanonicalizedDoc
	 *            The document the signer will be signing
	 * @throws com.renridex.exception.ink.InkException
	 */
	public DocumentSigner(final Signer pSigner, String pCanonicalizedDoc) throws InkException {
		this(pSigner, pCanonicalizedDoc, null);
	}

	/**
	 * Alternative constructor. Allows use of a WinVerifier to verify the
	 * signatures.
	 * 
	 * @param pSigner
	 *            The signer to use to sign digests
	 * @param pCanonicalizedDoc
	 *            The document the signer will be signing
	 * @param pVerifier
	 *            The verifier to use to validate the signature
	 * @throws com.renridex.exception.ink.InkException
	 */
	public DocumentSigner(Signer pSigner, String pCanonicalizedDoc, WinVerifier pVerifier) throws InkException {
		if (pSigner == null) {
			throw new DataFormatException(DataFormatException.INVALID_PARAMETER, "Signer is null");
		}

		if (pCanonicalizedDoc == null) {
			throw new DataFormatException(DataFormatException.INVALID_PARAMETER, "Canonicalized document is null");
		}

		m_signer = pSigner;
		m_canonicalizedDoc = pCanonicalizedDoc;
		m_verifier = pVerifier;
	}

	/**
	 * Signs the document provided in the constructor and returns the signed
	 * document as a string. Optionally verifies the signature, if an
	 * appropriate verifier was provided in the constructor.
	 * 
	 * @param actionName
	 *            The ActionName of the ExtSignBlock to sign, "default" if null
	 * @return The signed document.
	 * @throws com.renridex.exception.ink.InkException
	 */
	public String sign(String actionName) throws InkException {

		if (actionName == null) {
			// A null action selects the block whose ActionName is "default".
			actionName = "default";
		}

		try {
			IXMLElement xmlElem = XmlUtils.stringToElement(m_canonicalizedDoc);

			IXMLElement secTrailerElem = XmlUtils.getChildElemByName(xmlElem, "SecTrailer");
			if (secTrailerElem == null) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing SecTrailer element");
			}

			boolean found = false;
			IXMLElement signBlockElem = null;
			// Only direct children of SecTrailer are scanned. The first ExtSignBlock with a
			// matching ActionName wins.
			Enumeration children = secTrailerElem.enumerateChildren();
			while (children.hasMoreElements()) {
				signBlockElem = (IXMLElement) children.nextElement();
				if ("ExtSignBlock".equals(signBlockElem.getName())) {
					if (actionName.equals(signBlockElem.getAttribute("ActionName"))) {
						found = true;
						break;
					}
				}
			}

			// The flag is needed because signBlockElem still holds the last child after a loop
			// with no match.
			if (!found) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Could not find ExtSignBlock element for Action: " + actionName);
			}

			IXMLElement ceremonyElem = XmlUtils.getChildElemByName(signBlockElem, "ComplexCeremony");
			if (ceremonyElem == null) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing ComplexCeremony element");
			}

			IXMLElement signAssertionsElem = XmlUtils.getChildElemByName(ceremonyElem, "SignAssertions");
			if (signAssertionsElem == null) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing SignAssertions element");
			}

			IXMLElement signatureElem = XmlUtils.getChildElemByName(signAssertionsElem, "Signature");
			if (signatureElem == null) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing Signature element");
			}

			IXMLElement signatureValueElem = XmlUtils.getChildElemByName(signatureElem, "SignatureValue");
			if (signatureValueElem == null) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing SignatureValue element");
			}

			String signatureValue = signatureValueElem.getContent();
			if (signatureValue == null) {
				throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Empty SignatureValue element");
			}

			// The SignatureValue content is the Base64 form of the bytes to sign. That same text
			// is later replaced by the signature.
			byte[] toBeSigned = Base64.decode(signatureValue);
			// The signer returns Base64 text, which is decoded again for verification and inserted
			// into the document as is.
			String signature = m_signer.sign(toBeSigned, "SHA1WithRSA");

			if (m_verifier != null) {
				// A failed verification is only logged, and the signed document is still returned.
				if (!m_verifier.verify(toBeSigned, Base64.decode(signature))) {
					log.error("Signature verification failed!");
				}
			}

			// This is a plain text replacement of the first occurrence in the raw document. The
			// content must appear there exactly as parsed. If it is absent, start is -1 and
			// substring throws, which is wrapped below.
			int start = m_canonicalizedDoc.indexOf(signatureValue);
			int end = start + signatureValue.length();

			StringBuffer outputBuffer = new StringBuffer();
			outputBuffer.append(m_canonicalizedDoc.substring(0, start));
			outputBuffer.append(signature);
			outputBuffer.append(m_canonicalizedDoc.substring(end));

			return outputBuffer.toString();
		} catch (InkException ie) {
			throw ie;
		} catch (Exception e) {
			throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Error during signing", e);
		}
	}
}
