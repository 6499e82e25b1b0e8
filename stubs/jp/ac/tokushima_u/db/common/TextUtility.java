/* Stand-in for the db.common library's TextUtility (written for this project): text tests and number formatting. */
package jp.ac.tokushima_u.db.common;

import java.util.Locale;

public class TextUtility {
	/** True when the text holds a non-blank character. */
	public static boolean textIsValid(String s) {
		return s != null && !s.isBlank();
	}

	/** Lenient: optional sign and the leading digits (any script, commas between digits skipped); 0 when there are none. */
	public static int textToInteger(String s) {
		if (s == null) return 0;
		s = s.strip();
		int i = 0, sign = 1;
		if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+' || s.charAt(i) == '－')) sign = s.charAt(i++) == '+' ? 1 : -1;
		long v = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			int d = Character.digit(c, 10);
			if (d >= 0) v = Math.min(v * 10 + d, 1L + Integer.MAX_VALUE);
			else if (c != ',' || i == 0) break;
		}
		return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sign * v));
	}

	/** Line breaks and the white space around them become one space; the ends are stripped. */
	public static String textToOneLine(String s) {
		return s == null ? null : s.replaceAll("\\s*[\\r\\n]+\\s*", " ").strip();
	}

	/** The number with thousands separators, e.g. 1,234,567. */
	public static String textFromLong3g(long v) {
		return String.format(Locale.US, "%,d", v);
	}

	/** The value rounded to the given number of fraction digits. */
	public static String textFromReal(int digits, double v) {
		return String.format(Locale.US, "%." + Math.max(0, digits) + "f", v);
	}
}
