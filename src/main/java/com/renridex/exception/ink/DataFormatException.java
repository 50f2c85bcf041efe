/*
 * Data format exception with category 13000. MISSING_PARAMETER gives error code 13006, and both
 * constructors store the subcategory used in that sum.
 */
package com.renridex.exception.ink;

public class DataFormatException extends InkException {

    public static final int XML_FORMAT_ERROR = 1;
    public static final int X509_FORMAT_ERROR = 2;
    public static final int XKMS_FORMAT_ERROR = 3;
    public static final int PROPERTY_FILE_ERROR = 4;
    public static final int MISSING_PROPERTY_ERROR = 5;
    public static final int INVALID_PARAMETER = 5;
    public static final int MISSING_PARAMETER = 6;

    public DataFormatException(int subCategory, String s, Exception expt) {
        super(subCategory, s, expt);
    }

    public DataFormatException(int subCategory, String s) {
        super(subCategory, s);
    }

    /**
     * A positive category makes printStackTrace print the error code line.
     */
    public int getCategory() {
        return DATA_FORMAT_EXCPT;
    }
}
