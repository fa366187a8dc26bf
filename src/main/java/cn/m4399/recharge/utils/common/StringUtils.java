/*
 * Static, null-tolerant string helpers. Parsing methods fall back to a caller default instead of
 * throwing. Regex helpers take the pattern as a string and compile it on each call. The formatting
 * helpers build Android styled text, and containsMoney uses parseDouble to check an amount against
 * a list of allowed values and ranges. Several methods are thin aliases that forward to one shared
 * implementation.
 */
package cn.m4399.recharge.utils.common;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: null-safe checks, number parsing with a default, regular-expression helpers and
 * styled text.
 */
public class StringUtils {
	/** A format placeholder such as "%s", "%1s" or "%1$s". */
	private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?\\d*s");

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Parses a decimal integer, ignoring surrounding blanks. Null, empty or unparsable text (and
	 * values out of the int range) give the default.
	 */
	public static int parseInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			// For example " 42 " gives 42, while "4.2" or "99999999999" throws and gives the
			// default.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String s, int defaultValue) {
		return parseInt(s, defaultValue);
	}

	public static int toInt(String s, int defaultValue) {
		return parseInt(s, defaultValue);
	}

	/**
	 * Parses a decimal long, ignoring surrounding blanks. Null, empty or unparsable text gives the
	 * default.
	 */
	public static long parseLong(String s, long defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long toLong(String s, long defaultValue) {
		return parseLong(s, defaultValue);
	}

	/**
	 * Parses a decimal number, ignoring surrounding blanks. Null, empty, unparsable or non-finite
	 * text gives the default.
	 */
	public static double parseDouble(String s, double defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			double value = Double.parseDouble(s.trim());
			// Double.parseDouble accepts "NaN" and "Infinity", so those texts are mapped to the
			// default here too.
			return Double.isNaN(value) || Double.isInfinite(value) ? defaultValue : value;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Whether the whole input matches the regular expression. A null input never matches.
	 */
	public static boolean matches(String regex, String input) {
		// Pattern.matches needs the whole input to match; a partial match gives false.
		return input != null && Pattern.matches(regex, input);
	}

	/**
	 * The input with every match of the regular expression removed; "" for a null input.
	 */
	public static String removeMatches(String regex, String input) {
		// The regex goes to replaceAll, so special characters in it need escaping to be matched
		// literally.
		return input == null ? "" : input.replaceAll(regex, "");
	}

	/**
	 * Length in which every character outside Latin-1 (Chinese characters and other wide ones)
	 * counts 2 and every other character counts 1; 0 for null.
	 */
	public static int getWeightedLength(String s) {
		if (s == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			// Each UTF-16 char is counted, so a character made of a surrogate pair counts 4. For
			// example, two Latin letters and one Chinese character give 1 + 1 + 2 = 4.
			length += s.charAt(i) > 0xff ? 2 : 1;
		}
		return length;
	}

	public static int getCharLength(String s) {
		return getWeightedLength(s);
	}

	/**
	 * The shortest text between the first match of startRegex and the next match of endRegex, or
	 * null when the text is null or either delimiter is missing.
	 */
	public static String extract(String text, String startRegex, String endRegex) {
		if (text == null) {
			return null;
		}
		// Both delimiters are used as regular expressions, not literal text. The lazy group stops
		// at the first end match, and DOTALL lets it span line breaks. For example,
		// extract("<a>1</a><a>2</a>", "<a>", "</a>") gives "1".
		Matcher matcher = Pattern.compile(startRegex + "(.*?)" + endRegex, Pattern.DOTALL).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The text read as HTML (tags such as &lt;br&gt; or &lt;font&gt; become styles); "" for null.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence formatHtml(String html) {
		if (html == null) {
			return "";
		}
		return Html.fromHtml(html);
	}

	public static CharSequence formatText(String html) {
		return formatHtml(html);
	}

	/**
	 * The template with its first placeholder ("%s", "%1s" or "%1$s") replaced by the value, the
	 * value carrying the given styles. A template without a placeholder is returned as it is; a
	 * null template stands for the value alone.
	 */
	public static SpannableStringBuilder format(String value, String template, CharacterStyle[] styles) {
		String v = value == null ? "" : value;
		String t = template == null ? "%s" : template;
		Matcher matcher = PLACEHOLDER.matcher(t);
		// A template with no placeholder is returned as it is, and the value and styles are
		// dropped.
		if (!matcher.find()) {
			return new SpannableStringBuilder(t);
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(t);
		// matcher.start() still refers to the placeholder's position in the unchanged template,
		// which is where the value now begins. For example, value "5" and template "Pay %s yuan"
		// give "Pay 5 yuan" with styles on the range 4 to 5.
		builder.replace(matcher.start(), matcher.end(), v);
		int start = matcher.start();
		int end = start + v.length();
		// An empty value gives a zero-length range, so no span is set.
		if (styles != null && end > start) {
			for (CharacterStyle style : styles) {
				if (style != null) {
					builder.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return builder;
	}

	public static SpannableStringBuilder formatWithStyles(String value, String template, CharacterStyle[] styles) {
		return format(value, template, styles);
	}

	/**
	 * Whether the amount is allowed by a list such as "10,20,50", "10-500" or "10-100,500": equal
	 * to one of the single values or inside one of the ranges (both ends included). Blanks are
	 * ignored; an unreadable amount, a null or empty list, and unreadable list parts allow nothing.
	 */
	public static boolean containsMoney(String amount, String allowList) {
		double money = parseDouble(amount, Double.NaN);
		if (Double.isNaN(money) || isEmpty(allowList)) {
			return false;
		}
		for (String part : allowList.split(",")) {
			// The search starts at index 1, so a leading minus sign is read as part of a single
			// value and not as a range dash. For "10-100", dash is 2, so low is 10 and high is
			// 100.
			int dash = part.indexOf('-', 1);
			if (dash > 0) {
				double low = parseDouble(part.substring(0, dash), Double.NaN);
				double high = parseDouble(part.substring(dash + 1), Double.NaN);
				// An unreadable bound is NaN, and every comparison with NaN is false, so a part
				// such as "10-" or "a-b" never matches.
				if (money >= low && money <= high) {
					return true;
				}
			} else if (parseDouble(part, Double.NaN) == money) {
				return true;
			}
		}
		return false;
	}
}
