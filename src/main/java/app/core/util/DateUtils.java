/*
 * Compares dates by calendar day and formats them with the device's own time or date format in a
 * chosen time zone.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Short forms of dates for list rows: the time for today's items, the date for older ones.
 */
public class DateUtils {
    public static boolean isSameDay(Date a, Date b) {
        // Both calendars use the default zone, so the day is judged by local time even when
        // formatTime is given another zone.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Comparing year with day of year means the last day of one year and the first of the next
        // differ.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static CharSequence formatTime(Context context, Date date, TimeZone timeZone) {
        // The format follows the device's 12- or 24-hour setting and is then moved to the given
        // zone.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static CharSequence formatDate(Context context, Date date, TimeZone timeZone) {
        // Uses the device's short date format for its locale, in the given zone.
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
