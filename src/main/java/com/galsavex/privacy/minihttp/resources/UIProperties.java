/*
 * Supplies localized UI text from the "kma-messages" resource bundle. The shared default instance
 * uses the JVM default locale, while other instances take a Locale or a language and country pair.
 * The bundle loads on the first lookup and stays cached until setLocale clears it. If loading
 * throws, the instance switches itself to en-US and loads again. The enum overloads use the
 * constant's name as the bundle key.
 */
package com.galsavex.privacy.minihttp.resources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UIProperties {
	/**
	 * Each constant's name is used as the bundle key exactly as spelled, so renaming a constant
	 * needs the same change in every bundle file; getString throws MissingResourceException for an
	 * absent key.
	 */
	public enum GLOBAL_UI_PROPERTY {
		// Application-level strings
		Ok, Cancel,SecurityMatchTitle, SecurityMatchMessageFmt, SecurityPromptSuspendMessage,
		GenerateTitle, GenerateMessage, GenerateOperation,
		ImportCertTitle, ImportCertMessage, ImportCertOperation,
		SignTitle, SignMessage, SignOperation,
		ProofTitle, ProofMessage, ProofOperation,
		ExitTitle, ExitMessage, ExitOperation,
		AppName, AppNameShort,
		WWWTitle, WWWMessage, WWWOperation,
		ConfigTitle, ConfigMessage, ConfigOperation,
		ErrorTitle, ErrorMessage, ErrorOperation,
		SystemCheckTitle, SystemCheckMessage, SystemCheckOperation,
		X509ListingMessage, X509ListingOperation, X509ListingTitle,
		DeleteTitle, DeleteMessage, DeleteOperation
	}

	private static final Logger log = LogManager.getLogger(UIProperties.class);
	private static final String BUNDLE = "kma-messages";
	private static final String COUNTRY_DEFAULT = "US";
	private static final String LANGUAGE_DEFAULT = "en";

	private static UIProperties _instance;

	private String language;
	private String country;
	private Locale currentLocale;
	private ResourceBundle messages;

	/**
	 * Creates the shared instance on the first call, with the JVM default locale, and returns that
	 * same object afterwards.
	 */
	public static UIProperties getDefaultInstance() {
		if (_instance == null) {
			_instance = new UIProperties();
		}
		return _instance;
	}

	public UIProperties() {
		this(Locale.getDefault());
	}

	/**
	 * Leaves currentLocale null; getLocale builds it from these two strings the first time it is
	 * called.
	 */
	public UIProperties(final String language, final String country) {
		this.language = language;
		this.country = country;
	}

	public UIProperties(final Locale locale) {
		this.currentLocale = locale;
		this.language = locale.getLanguage();
		this.country = locale.getCountry();
	}

	public void setLocale(final String language, final String country) {
		this.language = language;
		this.country = country;
		this.currentLocale = new Locale(language, country);
		// Clearing the cache makes the next getResourceBundle call load the bundle for the new
		// locale.
		this.messages = null;
	}

	public Locale getLocale() {
		if (currentLocale == null) {
			this.currentLocale = new Locale(language, country);
		}
		return this.currentLocale;
	}

	// lazily load messages, falling back to the default locale if the current one fails
	public ResourceBundle getResourceBundle() {
		if (messages == null) {
			try {
				messages = ResourceBundle.getBundle(BUNDLE, getLocale());
			} catch (Exception e) {
				log.info("Could not load resource: " + getLocale() + ", loading defaults: " + LANGUAGE_DEFAULT + "-" + COUNTRY_DEFAULT);
				// setLocale also clears messages, and the switch to en-US stays on this instance
				// for later calls; if the en-US bundle fails too, the exception from the next line
				// reaches the caller.
				setLocale(LANGUAGE_DEFAULT, COUNTRY_DEFAULT);
				messages = ResourceBundle.getBundle(BUNDLE, getLocale());
			}
		}
		return messages;
	}

	public String getStringValue(final String key) {
		return getResourceBundle().getString(key);
	}

	public String[] getStringArrayValue(final String key) {
		return getResourceBundle().getStringArray(key);
	}

	public Object getStringObjectValue(final String key) {
		return getResourceBundle().getObject(key);
	}

	public String getStringValue(GLOBAL_UI_PROPERTY key) {
		return getStringValue(key.toString());
	}

	public String[] getStringArrayValue(GLOBAL_UI_PROPERTY key) {
		return getResourceBundle().getStringArray(key.toString());
	}

	public Object getStringObjectValue(GLOBAL_UI_PROPERTY key) {
		return getResourceBundle().getObject(key.toString());
	}
}
