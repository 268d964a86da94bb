/*
 * Calendar helpers that move a date to the last instant of its day or month in the default time
 * zone, plus a parser that returns null on failure.
 */
package br.com.renrabex.taxifonecliente.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static Date lastMomentOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date lastMomentOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives that month's real length, e.g. 30 for a 30-day month, before the
        // time is moved to the end of the day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return lastMomentOfDay(calendar.getTime());
    }

    /**
     * Lê a data no formato dado, ou null quando o texto não o segue.
     */
    public static Date parse(String value, String pattern) {
        try {
            // A new formatter is built on each call. The NullPointerException catch turns a null
            // value or null pattern into a null result.
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
