/*
 * I/O exception type. getCategory returns 11000, so an error code is 11000 plus one of these
 * subcategory constants; FILE_NOT_FOUND_ERROR gives 11006.
 */
package com.renridex.exception;

import com.renridex.exception.ink.InkException;

public class InkIOException extends InkException {

    public static final int UNKNOWN_ERROR = 1;
    public static final int XML_SERIALIZING_ERROR = 2;
    public static final int XKMS_CONNECTION_ERROR = 3;
    public static final int XML_PARSING_ERROR = 4;
    public static final int JMS_CONNECTION_ERROR = 5;
    public static final int FILE_NOT_FOUND_ERROR = 6;
    public static final int ACCESS_DENIED_ERROR = 7;
    public static final int IO_ERROR = 2;

    public InkIOException(int subCategory, String s, Exception expt) {
        super(subCategory, s, expt);
    }

    public InkIOException(int subCategory, String s) {
        super(subCategory, s);
    }

    /**
     * A nonzero category makes printStackTrace list the error code.
     */
    public int getCategory() {
        return IO_EXCPT;
    }
}
