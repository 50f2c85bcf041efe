/*
 * Unchecked base exception carrying a numeric category, a subcategory and an optional root cause.
 * Subclasses override getCategory, and getErrorCode sums the category with the subcategory.
 * getMessage appends the root cause. Both printStackTrace overloads print a framed report of
 * message, code, type, stack and the root cause's own trace.
 */
package com.renridex.exception.ink;

import java.io.PrintStream;
import java.io.PrintWriter;

public class InkException extends RuntimeException {

    /**
     * Each category base is a multiple of 1000, so a subcategory below 1000 keeps codes from
     * different categories apart.
     */
    protected static final int IO_EXCPT = 11000;
    protected static final int DB_EXCPT = 12000;
    protected static final int DATA_FORMAT_EXCPT = 13000;
    protected static final int SIGNATURE_EXCPT = 14000;
    protected static final int RULE_EXCPT = 15000;
    protected static final int POLICY_EXCPT = 16000;
    protected static final int DOCUMENT_EXCPT = 18000;
    protected static final int NOTARY_EXCPT = 19000;
    protected static final int CRYPTO_EXCPT = 22000;
    protected static final int CERT_EXCPT = 23000;
    protected static final int WORKFLOW_EXCPT = 24000;
    protected static final int FORM_EXCPT = 25000;
    protected static final int DATA_EXCPT = 26000;
    protected static final int TRAN_EXCPT = 27000;
    protected static final int AUTH_EXCPT = 28000;
    protected static final int ERROR_LIST_EXCPT = 29000;
    /**
     * Kept here instead of passed to super, so getCause stays null unless initCause is called; the
     * cause shows only through getInnerException and this class's printing.
     */
    private Throwable rootCause;
    protected int subCategory;

    public InkException(int subCategory, String s, Throwable expt) {
        super(s);
        this.subCategory = subCategory;
        rootCause = expt;
    }

    public InkException(int subCategory, String s) {
        super(s);
        this.subCategory = subCategory;
    }

    /**
     * Without a subcategory the field stays 0, so getErrorCode equals getCategory.
     */
    public InkException(String s) {
        super(s);
    }

    public InkException(String s, Throwable expt) {
        super(s);
        rootCause = expt;
    }

    public int getSubCategory() {
        return subCategory;
    }

    /**
     * The base value is 0, so a plain InkException's error code equals its subcategory and its
     * printed report omits the code line.
     */
    public int getCategory() {
        return 0;
    }

    public Throwable getInnerException() {
        return rootCause;
    }

    public int getErrorCode() {
        return getCategory() + getSubCategory();
    }

    public String getMessage() {

        if (rootCause == null) {
            return super.getMessage();
        } else {
            // A message "bad key" with an IOException cause "disk full" gives "bad key; Root Cause
            // is:java.io.IOException: disk full".
            return super.getMessage() + "; Root Cause is:" + rootCause.toString();
        }
    }

    /**
     * Routes to the PrintStream overload, so the framed report goes to standard error.
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream stream) {
        stream.println("----------- Ink Exception -----------");
        stream.println("Error Message : " + getMessage());
        if (getCategory() > 0) {
            stream.println("Error Code    : " + getErrorCode());
        }
        stream.println("Type          : " + getClass().getName());
        stream.println("----------- Stack Trace -------------");
        // The inherited trace's first line comes from toString, which goes through the overridden
        // getMessage, so the root cause description appears there too.
        super.printStackTrace(stream);
        if (getInnerException() != null) {
            stream.println("----------- Root Cause --------------");
            getInnerException().printStackTrace(stream);
        }
        stream.println("-------------------------------------");
    }

    /**
     * Writes the same report as the PrintStream overload, to a PrintWriter.
     */
    public void printStackTrace(PrintWriter writer) {
        writer.println("----------- Ink Exception -----------");
        writer.println("Error Message : " + getMessage());
        if (getCategory() > 0) {
            writer.println("Error Code    : " + getErrorCode());
        }
        writer.println("Type          : " + getClass().getName());
        writer.println("----------- Stack Trace -------------");
        super.printStackTrace(writer);
        if (getInnerException() != null) {
            writer.println("----------- Root Cause --------------");
            getInnerException().printStackTrace(writer);
        }
        writer.println("-------------------------------------");
    }
}
