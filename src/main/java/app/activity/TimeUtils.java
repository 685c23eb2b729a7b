/*
 * Shared date formatting helpers: a file-name stamp format, a log timestamp format, and a
 * converter from milliseconds to a days plus HH:MM:SS string.
 */
package app.activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static SimpleDateFormat fileStampFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US);
    public static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        new SimpleDateFormat("HH:mm:ss", Locale.US);
        new SimpleDateFormat("y", Locale.US);
        new SimpleDateFormat("M", Locale.US);
        new SimpleDateFormat("d", Locale.US);
        new SimpleDateFormat("HH", Locale.US);
        new SimpleDateFormat("mm", Locale.US);
        new SimpleDateFormat("ss", Locale.US);
        new SimpleDateFormat("SSS", Locale.US);
    }

    /**
     * Formats epoch milliseconds in the default time zone as year-month-day hours:minutes:seconds.
     */
    public static String formatTimestamp(long timestamp) {
        return logDateFormat.format(new Date(timestamp));
    }

    /**
     * Milliseconds are truncated to whole seconds. Example: 90061000 gives 90061 s, which splits
     * into 1 s, 1 min, 1 h and 1 day, printed as "1d 01:01:01". Under a day the day part is left
     * out, so 61000 gives "00:01:01". Hours stay below 24 because whole days are split off.
     */
    public static String formatDuration(long duration) {

        int hours;
        int minutes;
        int seconds;
        int days;
        String text = "";

        duration /= 1000;

        seconds = (int) (duration % 60);
        duration /= 60;
        minutes = (int) (duration % 60);
        duration /= 60;
        hours = (int) (duration % 24);
        days = (int) (duration / 24);

        if (days > 0)
            text += days + "d ";

        text += String.format(Locale.getDefault(), "%02d:", hours);
        text += String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        return text;
    }

}
