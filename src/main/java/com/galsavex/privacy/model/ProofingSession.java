/*
 * Request model for a PROOF operation. It holds the XML to sign, the signed result, an activities
 * document, witness and canonical URLs, the user, a cookie, the content type, an activity name, a
 * certificate serial and a list of signature properties. status is an int chosen from the
 * constants below and starts at NOT_INITIALIZED. setStatus accepts any int.
 */
package com.galsavex.privacy.model;

import com.galsavex.privacy.document.SignatureProperty;
import com.galsavex.privacy.ui.SessionLog;

import java.util.ArrayList;
import java.util.List;

public class ProofingSession extends EKMARequest {

	// TODO enum
	public static final int NOT_INITIALIZED = 0;
	/**
	 * These values are compared only as distinct codes; their numeric order has no meaning in this
	 * class, for example SIGNING_STARTED is 5 and SIGNING_DONE is 3.
	 */
	public static final int INITIALIZED = 1;
	public static final int CANCELLED = 2;
	public static final int SIGNING_DONE = 3;
	public static final int SIGNING_ERROR = 4;
	public static final int SIGNING_STARTED = 5;

	private String xmlDocument;
	/**
	 * Starts as an empty string, unlike the other documents, so it is not null before any signed
	 * result is set.
	 */
	private String signedXmlDocument = "";
	private String activitiesDocument;
	private String witnessUrl;
	private String canonUrl;

	public String getWitnessUrl() {
		return witnessUrl;
	}

	public void setWitnessUrl(String witnessUrl) {
		this.witnessUrl = witnessUrl;
	}

	public String getCanonUrl() {
		return canonUrl;
	}

	public void setCanonUrl(String canonUrl) {
		this.canonUrl = canonUrl;
	}

	private String userId = null;

	public String getXmlDocument() {
		return xmlDocument;
	}

	public void setXmlDocument(String xmlDocument) {
		this.xmlDocument = xmlDocument;
	}

	public String getSignedXmlDocument() {
		return signedXmlDocument;
	}

	public void setSignedXmlDocument(String signedXmlDocument) {
		this.signedXmlDocument = signedXmlDocument;
	}

	public String getActivitiesDocument() {
		return activitiesDocument;
	}

	public void setActivitiesDocument(String activitiesDocument) {
		this.activitiesDocument = activitiesDocument;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;

	}
	
	/**
	 * These fields have package access, so other classes in this package can read or set them
	 * without the accessors.
	 */
	int status = NOT_INITIALIZED;
	boolean debug = false;

	private String cookie;

	private String contentType;


	private String certSerial;


	private List<SignatureProperty> signatureProperties = new ArrayList<SignatureProperty>();

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private String activityName;

	public String getActivityName() {
		return this.activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	
	public void setCertSerial(String certId) {
		this.certSerial = certId;
	}
	public String getCertSerial() {
		return this.certSerial;
	}
	public void addSignatureProperty(String name, String value, String format) {
		// A null format is stored as "", so every stored property has a non-null format; name and
		// value are stored as given.
		if (format==null) {
			format="";
		}
		signatureProperties.add(new SignatureProperty(name,value,format));
	}

	/**
	 * Returns the list itself rather than a copy, so changes made by the caller change this
	 * session's properties.
	 */
	public List<SignatureProperty> getFilledSignProps() {
		return signatureProperties;
	}

	@Override
	public SessionLog.OPERATION getOperation() {
		return SessionLog.OPERATION.PROOF;
	}

}
