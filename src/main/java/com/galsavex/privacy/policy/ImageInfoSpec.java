/*
 * Serializable contract that exposes a signature spec string and defines four image source names:
 * none, store, graphics and biometrics.
 */
package com.galsavex.privacy.policy;

import java.io.Serializable;

public interface ImageInfoSpec extends Serializable {
    public final static String IMAGE_SOURCE_NONE = "none";
    public final static String IMAGE_SOURCE_STORE = "store";
    public final static String IMAGE_SOURCE_GRAPHICS = "graphics";
    public final static String IMAGE_SOURCE_BIOMETRICS = "biometrics";

    public String getSignatureSpec();
}
