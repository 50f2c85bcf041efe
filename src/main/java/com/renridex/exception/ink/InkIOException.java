/*
 * Has the same subcategory constants as com.renridex.exception.InkIOException but is a distinct
 * type. Its category is 11000, so ACCESS_DENIED_ERROR gives error code 11007.
 */
package com.renridex.exception.ink;

public class InkIOException extends InkException {

    public static final int UNKNOWN_ERROR = 1;
    public static final int XML_SERIALIZING_ERROR = 2;
    public static final int XKMS_CONNECTION_ERROR = 3;
    public static final int XML_PARSING_ERROR = 4;
    public static final int JMS_CONNECTION_ERROR = 5;
    public static final int FILE_NOT_FOUND_ERROR = 6;
    public static final int ACCESS_DENIED_ERROR = 7;
    public static final int IO_ERROR = 2;

    /**
     * The cause is stored as the root cause for message and trace output.
     */
    public InkIOException(int subCategory, String s, Exception expt) {
        super(subCategory, s, expt);
    }

    public InkIOException(int subCategory, String s) {
        super(subCategory, s);
    }

    public int getCategory() {
        return IO_EXCPT;
    }
}
