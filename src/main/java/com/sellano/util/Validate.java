package com.sellano.util;

import java.util.regex.Pattern;

/**
 * Checks for phone numbers, passwords and digit strings typed by the user.
 */
public class Validate {
	/**
	 * No country prefix is accepted; run formatNumber first to strip +86 or 0086.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	/**
	 * 10 to 12 digits in all; an 11-digit number matches as 3 + 7 or 2 + 8 alike.
	 */
	private static final Pattern FIXNUM = Pattern.compile("^0\\d{2,3}\\d{7,8}$");
	private static final Pattern ALPHA_OR_NUM = Pattern.compile("^[A-Za-z0-9]+$");
	private static final Pattern ALPHA_OR_NAME_OR_DOT = Pattern.compile("^[A-Za-z0-9_.]+$");
	/**
	 * Accepts "0" and leading zeros such as "007"; the empty string fails.
	 */
	private static final Pattern POSITIVE_INTEGER = Pattern.compile("^\\d+$");

	/**
	 * 11 digits starting with 1.
	 */
	public static boolean isMobileNum(String number) {
		return MOBILE.matcher(number).matches();
	}

	/**
	 * A fixed-line number without separators: 0, a 2 or 3 digit area code and a 7 or 8 digit
	 * local number, e.g. 01012345678.
	 */
	public static boolean isFixNum(String number) {
		return FIXNUM.matcher(number).matches();
	}

	public static boolean isAlphaOrNum(String str) {
		return ALPHA_OR_NUM.matcher(str).matches();
	}

	/**
	 * Letters, digits, underscore or dot.
	 */
	public static boolean isAlphaOrNameOrDot(String str) {
		return ALPHA_OR_NAME_OR_DOT.matcher(str).matches();
	}

	public static boolean isPostiveInteger(String str) {
		return POSITIVE_INTEGER.matcher(str).matches();
	}

	/**
	 * Drops spaces, '-' and parentheses, then a leading +86 or 0086 country prefix.
	 */
	public static String formatNumber(String number) {
		// Separators go anywhere in the string before the prefix check, so "+86 138-0000-0000"
		// becomes "13800000000".
		String result = number.replaceAll("[\\s\\-()]", "");
		if (result.startsWith("+86")) {
			result = result.substring(3);
		} else if (result.startsWith("0086")) {
			result = result.substring(4);
		}
		return result;
	}
}
