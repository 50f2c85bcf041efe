/*
 * Turns a java.security.KeyPair into Private and Public holders. It writes the pair to JSON with
 * Jackson and reads that JSON back as this class, mapping the JSON names "private" and "public" to
 * the two fields.
 */
package com.galsavex.privacy.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPair;

public class XoKeyPair {

	@JsonGetter("private")
	public Private getPrivate() {
		return _pr;
	}

	@JsonSetter("private")
	public void setPrivate(Private p) {
		_pr = p;
	}

	@JsonGetter("public")
	public Public getPublic() {
		return _pu;
	}

	@JsonSetter("public")
	public void getPublic(Public p) {
		_pu = p;
	}

	public static XoKeyPair getInstance(KeyPair kp) {
		try {
			ObjectMapper mapp = new ObjectMapper();
			String c = mapp.writeValueAsString(kp);
			XoKeyPair root = mapp.readValue(c, XoKeyPair.class);
			return root;
		} catch (Exception e) {
			// Any serialization or mapping failure is rethrown unchecked, so callers need no catch
			// block.
			throw new RuntimeException(e);
		}
	}

	private Private _pr;
	private Public _pu;
}
