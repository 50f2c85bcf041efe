package com.galsavex.privacy.controller.policy;

import java.io.Serializable;

/**
 * Sign Property object that corresponds to the poilcy element SignProperty
 *
 */
public class SignProperty implements Cloneable, Serializable {

	/** Property Name */
	protected String name;
	/** Required Property */
	protected boolean required;
	/** template Property */
	protected String template;
	/** Hash Code for rapid comparison later */
	private int hashCode;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            Property name
	 * @param required
	 *            Property is required
	 * @param template
	 *            Property template
	 */
	public SignProperty(String name, boolean required, String template) {
		this.name = name;
		this.required = required;
		this.template = template;
		// The hash of the name is cached once, so the name must be non-null or the constructor
		// throws NullPointerException. Changing the name field later would leave equals and
		// hashCode on the old value.
		this.hashCode = name.hashCode();
	}

	/**
	 * Returns the name
	 * 
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns if the element is required
	 * 
	 * @return the required
	 */
	public boolean isRequired() {
		return this.required;
	}

	/**
	 * Returns if the element is required as a displayable String
	 * 
	 * @return the required
	 */
	public String getRequiredDisp() {
		return this.required ? "Yes" : "No";
	}

	/**
	 * Returns the template
	 * 
	 * @return the template
	 */
	public String getTemplate() {
		return this.template;
	}

	/**
	 * Returns the template minus its first character
	 * 
	 * @return the template
	 */
	public String getTemplateShort() {
		// The template must be non-empty, or substring throws. For example "$abc" gives "abc".
		return getTemplate().substring(1);
	}

	/**
	 * Returns the name, required, template as an XML string
	 * 
	 * @return the name, required, template as an XML string
	 */
	public String toExternalXmlString() {
		StringBuffer xml = new StringBuffer(128);
		toXMLString(xml);
		return xml.toString();
	}

	/**
	 * Appends the name, required, template as an XML string
	 * 
	 * @param pXmlString
	 *            StringBuffer to append name, required, template, as an XML
	 *            string
	 * @return the StringBuffer
	 */
	public StringBuffer toXMLString(StringBuffer pXmlString) {
		// Name and template are appended verbatim, so any XML escaping has to be done before they
		// reach this object.
		pXmlString.append("<SignProperty Name=\"").append(this.name).append('\"');
		pXmlString.append(" Template=\"").append(this.template).append('\"');
		pXmlString.append(" Required=\"").append(this.required ? "true" : "false").append("\"/>");
		return pXmlString;
	}

	/**
	 * Compares objects of the same class by their names only
	 * 
	 * @param pObj
	 *            Object to compare to invoked object
	 * 
	 * @return true if the objects names are the same
	 */
	@Override
	public boolean equals(Object pObj) {
		if (this == pObj) {
			return true;
		}
		if ((pObj == null) || (getClass() != pObj.getClass())) {
			return false;
		}

		// Only the name counts here. Required and template are ignored, so two properties with the
		// same name compare equal.
		return this.name.equals(((SignProperty) pObj).name);
	}

	/**
	 * Returns the hashcode for this object instance
	 * 
	 * @return the hashcode for this object instance
	 */
	@Override
	public int hashCode() {
		return this.hashCode;
	}

	/**
	 * Clones this object.
	 * 
	 * @return the clone
	 */
	@Override
	public Object clone() {
		Object obj = null;
		try {
			// The fallback rebuilds an equivalent instance. The constructor recomputes the cached
			// hash from the same name, so equality with the original still holds.
			obj = super.clone();
		} catch (Exception e) {
			obj = new SignProperty(this.name, this.required, this.template);
		}
		return obj;
	}

}
