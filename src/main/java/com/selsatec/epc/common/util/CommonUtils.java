/*
 * Small string and number helpers that turn null or malformed input into defaults instead of
 * throwing.
 */
package com.selsatec.epc.common.util;

import java.util.Locale;

public class CommonUtils {
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	public static boolean isStringEmpty(String s) {
		return isStringEmpty(s, false);
	}

	public static boolean isStringEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}

	/** e.g. 1536 bytes with 2 decimals gives "1.50KB"; whole bytes show no decimals. */
	public static String getConvenientFileSize(double bytes, int decimals) {
		int unit = 0;
		// Divides by 1024 until the value drops below 1024 or TB is reached; for example
		// 3,221,225,472 bytes with 2 decimals becomes "3.00GB".
		while (bytes >= 1024 && unit < SIZE_UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%." + (unit == 0 ? 0 : decimals) + "f", bytes) + SIZE_UNITS[unit];
	}

	public static String getConvenientFileSize(long bytes, int decimals) {
		return getConvenientFileSize((double) bytes, decimals);
	}

	public static int getIntValue(String s) {
		return getIntValue(s, 0);
	}

	public static int getIntValue(String s, int defaultValue) {
		try {
			// A null string fails on trim and a malformed one fails in the parse; both errors are
			// RuntimeExceptions, so both give the default.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static long getLongValue(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static String truncString(String s, int maxLength) {
		// Null stays null; maxLength must not be negative.
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}
}
