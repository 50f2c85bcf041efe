/*
 * String constants naming the signature block element and its action-name attribute.
 */
package com.galsavex.privacy.policy;

public interface DTD {
    public final static String ExtSignBlock = "ExtSignBlock";
    public final static String ActionName = "ActionName";
}
