/*
 * Formats a Date as text with SimpleDateFormat, using the current time when no Date is given and
 * month/day/year 24-hour time when no pattern is given.
 */
package com.galsavex.privacy.controller.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	final static String DEFAULT_FORMAT = "MM/dd/yyyy HH:mm:ss";
	
	public static String getDate() {
		return getDate(new Date(), DEFAULT_FORMAT);
	}
	
	public static String getDate(String pPattern) {
		return getDate(new Date(), pPattern);
	}
	
	public static String getDate(Date pDate, String pPattern) {
		// A new formatter per call avoids sharing a SimpleDateFormat between threads.
		SimpleDateFormat fmt = new SimpleDateFormat(pPattern);
		return fmt.format(pDate);
	}
}
