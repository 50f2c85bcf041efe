/*
 * Takes a canonicalized XML document and, for a named action, signs the base64 value held in the
 * SignatureValue of the matching ExtSignBlock. The signature is then spliced back into the
 * original text. The document is parsed only to find that value, so the result is the unparsed
 * input with one substring replaced and its formatting kept. An optional verifier checks the new
 * signature against the decoded bytes before it is used. Unexpected failures are wrapped as XML
 * parsing errors.
 */
package com.galsavex.privacy.signer;

import com.raldeza.nonrep.XmlUtils;
import com.renridex.cryptoimpl.Signer;
import com.renridex.exception.ink.DataFormatException;
import com.renridex.exception.ink.InkException;
import com.renridex.exception.ink.InkIOException;
import com.galsavex.privacy.controller.utility.WinVerifier;
import com.galsavex.privacy.crypto.Base64;
import com.galsavex.privacy.policy.DTD;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DocumentSigner {
    private Logger log = LogManager.getLogger(DocumentSigner.class);

    private Signer signer;
    private String canonicalizedDoc;
    private WinVerifier verifier;

    public DocumentSigner(Signer signer, String canonicalizedDoc)
            throws InkException {
        super();
        if (signer == null)
            throw new DataFormatException(DataFormatException.INVALID_PARAMETER, "Signer is null");
        if (canonicalizedDoc == null)
            throw new DataFormatException(DataFormatException.INVALID_PARAMETER, "Canonicalized document is null");
        this.signer = signer;
        this.canonicalizedDoc = canonicalizedDoc;
    }

    public DocumentSigner(Signer signer, String canonicalizedDoc, WinVerifier verifier) throws InkException {
        // With the two-argument constructor, verifier stays null and sign skips verification.
        this(signer, canonicalizedDoc);
        this.verifier = verifier;
    }

    /**
     * Signs the SignatureValue of the ExtSignBlock for the given action and
     * returns the canonicalized document with the signature in its place.
     */
    public String sign(String actionName) throws InkException {

        // A null action name matches a block whose ActionName attribute is "default".
        if (actionName == null)
            actionName = "default";

        try {
            //Extract signature value
            Document xmlDoc = XmlUtils.stringToDocument(canonicalizedDoc);
            Element secTrailerElem =
                    XmlUtils.getChildElemByName(xmlDoc, "SecTrailer");
            if (secTrailerElem == null)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing SecTrailer element");

            boolean found = false;
            Element signBlockElem = null;
            NodeList children = secTrailerElem.getChildNodes();
            // The loop scans only the direct children of SecTrailer, skips non-element nodes, and
            // stops at the first ExtSignBlock whose ActionName equals the action, so any later
            // duplicate is ignored.
            boolean hasmore = (children.getLength() > 0);
            int idx = 0;
            while (hasmore) {
                signBlockElem = children.item(idx) instanceof Element ? (Element) children.item(idx) : null;
                if (signBlockElem != null && DTD.ExtSignBlock.equals(signBlockElem.getNodeName()) &&
                        actionName.equals(signBlockElem.getAttribute(DTD.ActionName))) {
                    found = true;
                    break;
                }
                idx++;
                hasmore = !(idx >= children.getLength());
            }
            // When nothing matched, signBlockElem holds whatever the last child produced, so the
            // found flag, not the element, decides success.
            if (!found)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Could not find ExtSignBlock element for Action: " + actionName);

            Element ceremonyElem =
                    XmlUtils.getChildElemByName(signBlockElem, "ComplexCeremony");
            if (ceremonyElem == null)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing ComplexCeremony element");

            Element signAssertionsElem =
                    XmlUtils.getChildElemByName(ceremonyElem, "SignAssertions");
            if (signAssertionsElem == null)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing SignAssertions element");

            Element signatureElem =
                    XmlUtils.getChildElemByName(signAssertionsElem, "Signature");
            if (signatureElem == null)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing Signature element");

            Element signatureValueElem =
                    XmlUtils.getChildElemByName(signatureElem, "SignatureValue");
            if (signatureValueElem == null)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Missing SignatureValue element");

            String signatureValue = signatureValueElem.getTextContent();
            if (signatureValue == null)
                throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Empty SignatureValue element");

            //decode the signature value
            byte[] toBeSigned = Base64.decode(signatureValue);

            //sign
            String signature = signer.sign(toBeSigned, "SHA1");

            //verify
            if (verifier != null) {
                // The signature is base64-decoded before it goes to the verifier, so signer.sign
                // returns base64 text, the same form that is spliced into the document.
                if (!verifier.verify(toBeSigned, Base64.decode(signature))) {
                    log.warn("Signature verification failed!");
                    throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Signature verification failed");
                }
            }

            //add signature to canonicalized doc
            int start = canonicalizedDoc.indexOf(signatureValue);
            // The replaced span is the first occurrence of the value text anywhere in the raw
            // document. A value "QUJD" found at offset 500 gives start 500 and end 504, and the
            // result is text[0,500) + signature + text[504,end).
            int end = start + signatureValue.length();

            StringBuffer sb = new StringBuffer();
            sb.append(canonicalizedDoc.substring(0, start));
            sb.append(signature);
            sb.append(canonicalizedDoc.substring(end));
            return sb.toString();
        } catch (InkException ie) {
            // Rethrown unchanged so that the specific messages above are not rewrapped by the
            // generic catch below.
            throw ie;
        } catch (Exception e) {
            throw new InkIOException(InkIOException.XML_PARSING_ERROR, "Error during signing", e);
        }
    }
}
