package com.vs.ezlicdb;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Shared helpers of the three tables: date text, optional attributes and the name filters.
 */
class EZDBUtil {

	/** The predicate the tables hand to EZDBManager.getMatchingRows. */
	interface RowFilter {
		boolean accepts(Object row);
	}

	static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	static final String DATE = "yyyy-MM-dd";

	/** Rows keep the time of day; exported files hold only the day, which parseDate also reads. */
	static String formatDate(Date date) {
		// A new formatter is made per call, since SimpleDateFormat instances are not thread-safe.
		return date == null ? null : new SimpleDateFormat(DATE_TIME).format(date);
	}

	static Date parseDate(String text) throws ParseException {
		if (text == null || text.trim().length() == 0)
			return null;
		text = text.trim();
		// Text longer than the 10 characters of "yyyy-MM-dd" is read with the time pattern; any
		// other text is read as a day.
		return new SimpleDateFormat(text.length() > DATE.length() ? DATE_TIME : DATE).parse(text);
	}

	/** A blank text is treated as no value. */
	static String blankToNull(String value) {
		// A non-blank value is returned untrimmed.
		return (value == null || value.trim().length() == 0) ? null : value;
	}

	/** The attribute's value, or null when the element does not carry it. */
	static String attr(Element el, String name) {
		return el.hasAttribute(name) ? el.getAttribute(name) : null;
	}

	static void setAttr(Element el, String name, String value) {
		if (value != null)
			el.setAttribute(name, value);
	}

	/**
	 * Name filter: null or blank matches everything; a value in double quotes must equal the name
	 * exactly; any other value matches names containing it, ignoring case.
	 */
	static boolean matchName(String pattern, String name) {
		if (pattern == null || pattern.trim().length() == 0)
			return true;
		pattern = pattern.trim();
		if (name == null)
			return false;
		// For example, the pattern "\"Alpha\"" matches only "Alpha", while "alp" matches "Alpha"
		// and "Alpine". A lone double quote falls through to the substring search.
		if (pattern.length() >= 2 && pattern.startsWith("\"") && pattern.endsWith("\""))
			return name.equals(pattern.substring(1, pattern.length() - 1));
		return name.toLowerCase().indexOf(pattern.toLowerCase()) >= 0;
	}

	/** Inclusive day range; a null bound is open, and the 'to' day counts as a whole. */
	static boolean inDateRange(Date date, Date from, Date to) {
		if (from != null && (date == null || date.before(from)))
			return false;
		// The exclusive end is one day past 'to'. A 'to' at midnight of a day therefore admits
		// every time on that day.
		if (to != null && (date == null || !date.before(new Date(to.getTime() + 24L * 3600 * 1000))))
			return false;
		return true;
	}

	static int compare(String a, String b) {
		// A null sorts before any text, and two nulls are equal.
		if (a == null)
			return b == null ? 0 : -1;
		return b == null ? 1 : a.compareTo(b);
	}
}
