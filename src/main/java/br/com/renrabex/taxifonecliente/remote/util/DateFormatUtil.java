/*
 * Converts between Date and two fixed text patterns: a compact "yyyyMMddHHmm" form for parsing and
 * formatting, and a "dd/MM/yyyy HH:mm" form for display, both with Locale.US and the default time
 * zone.
 */
package br.com.renrabex.taxifonecliente.remote.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

	private static final DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
	private static final DateFormat dfHuman = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

	public static Date strToDate(String sDate) {
		try {
			// Text that does not match the pattern yields null instead of a ParseException.
			return df.parse(sDate);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public static String dateToStr(Date date) {
		return df.format(date);
	}
	
	/**
	 * {@link SimpleDateFormat#format(java.util.Date)} usando "dd/MM/yyyy HH:mm".
	 */
	public static String dateToStrHuman(Date date) {
		return dfHuman.format(date);
	}
	
}
