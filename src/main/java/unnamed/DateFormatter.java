package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are seconds since the epoch; as text they are "yyyy-MM-dd HH:mm:ss" in UTC, the form the
 * API uses for saved and comment dates.
 */
public final class DateFormatter {
    /** An offer without an expiry counts as expired when it was last verified this long ago. */
    private static final long VERIFICATION_PERIOD = 30L * 24 * 60 * 60;

    /**
     * A new formatter on every call, since SimpleDateFormat is not thread-safe. Locale.US keeps
     * ASCII digits whatever the device locale.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static long now() {
        // Integer division drops the milliseconds, e.g. 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    public static String format(long seconds) {
        return utcFormat().format(new Date(seconds * 1000L));
    }

    /**
     * An empty text is no date and gives 0; text in another form throws IllegalArgumentException.
     */
    public static long parseTimestamp(String text) {
        // Null is treated like empty.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return utcFormat().parse(text).getTime() / 1000L;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The date as the reader's locale writes it, e.g. "Dec 13, 2026".
     */
    public static String formatDate(long seconds) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds * 1000L));
    }

    /**
     * Whether the time falls on today's local date.
     */
    public static boolean isToday(long seconds) {
        // Both calendars use the device's default zone, unlike the UTC text form.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(seconds * 1000L);
        Calendar today = Calendar.getInstance();
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static long getVerificationCutoff() {
        // VERIFICATION_PERIOD is 2,592,000 seconds, so the cutoff is 30 days before now.
        return now() - VERIFICATION_PERIOD;
    }

    /**
     * The size a width or height must exceed to count as a real size (DimensionChecks): any
     * positive size does.
     */
    public static float getMinimumSize() {
        return 0f;
    }
}
