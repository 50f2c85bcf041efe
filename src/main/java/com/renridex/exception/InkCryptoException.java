/*
 * Crypto exception whose subcategory constants run from 1 to 19; InkException.getErrorCode adds
 * the subcategory to getCategory.
 */
package com.renridex.exception;

import com.renridex.exception.ink.InkException;

/**
 * Crypto errors, category 22000. The codes match com.renridex.exception.ink.InkCryptoException,
 * but that class is a different type.
 */
public class InkCryptoException extends InkException {

    /**
     * Pass one of these as subCategory: KEY_STORE_ERROR (18) yields error code 22018, and
     * PKCS12_OPENER_ERROR (16) yields 22016.
     */
    public static final int SIGNING_SPEC_NOT_INIT = 1;
    public static final int CERTIFICATE_EXPIRED = 2;
    public static final int CERTIFICATE_NOT_VALID = 3;
    public static final int SIGNING_ALGO_NOT_SUPPORTED = 4;
    public static final int HASHING_ALGO_NOT_SUPPORTED = 5;
    public static final int PROVIDER_NOT_SUPPORTED = 6;
    public static final int INTERNAL_ERROR = 7;
    public static final int DLL_LOAD_ERROR = 8;
    public static final int NO_SLOTS_PRESENT = 9;
    public static final int PKCS11_TOKEN_ERROR = 10;
    public static final int CERTIFICATE_NOT_FOUND = 11;
    public static final int ENCRYPTION_ERROR = 12;
    public static final int DECRYPTION_ERROR = 13;
    public static final int PASSWORD_ENCRYPTION_ERROR = 14;
    public static final int PASSWORD_DECRYPTION_ERROR = 15;
    public static final int PKCS12_OPENER_ERROR = 16;
    public static final int CERTIFICATE_STORE_ERROR = 17;
    public static final int KEY_STORE_ERROR = 18;
    public static final int NCIPHER_OPEN_ERROR = 19;

    /**
     * The given exception becomes the root cause, so getMessage appends its description.
     */
    public InkCryptoException(int subCategory, String s, Exception expt) {
        super(subCategory, s, expt);
    }

    public InkCryptoException(int subCategory, String s) {
        super(subCategory, s);
    }

    /**
     * Overrides the base value of 0, which also makes printStackTrace include the error code line.
     */
    public int getCategory() {
        return CRYPTO_EXCPT;
    }
}
