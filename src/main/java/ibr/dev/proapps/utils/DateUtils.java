/*
 * Builds localized date and time text from the system clock: Gregorian and Hijri dates with names
 * from string resources, tomorrow's date parts, relative "time ago" phrases, pattern-formatted
 * timestamps and an update-check decision. Each method creates its own Calendar, Date or LocalDate
 * from the current time, so two calls can fall on different days around midnight. Many results
 * pass through StringUtils.use123 before they are returned.
 */
package ibr.dev.proapps.utils;

import android.content.Context;

import ibr.dev.proapps.AppShell;
import ibr.dev.proapps.R;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

    public static final String YEAR = "yyyy";
    public static final String MONTH = "MM";
    public static final String DAY = "dd";

    /**
     * FORMAT_STRING_1 gives an eight-digit year-month-day stamp with no separators, which sorts in
     * date order. shouldCheckUpdate and FileNameUtils.fileName build on it.
     */
    public static final String FORMAT_STRING_1 = YEAR + MONTH + DAY;
    public static final String FORMAT_STRING_2 = YEAR + "-" + MONTH + "-" + DAY + " - HH:mm:ss";
    public static final String FORMAT_STRING_3 = YEAR + "." + MONTH + "." + DAY + " h:mm a";

    private DateUtils() {
    }

    /**
     * dayNumber must be 1..7 and is read as a Calendar.DAY_OF_WEEK value, so 1 is Calendar.SUNDAY
     * and picks day_1. Any other number throws ArrayIndexOutOfBoundsException. All seven strings
     * are resolved on every call.
     */
    public static String dayName(Context context, int dayNumber) {
        String[] days = new String[]{
                context.getString(R.string.day_1),
                context.getString(R.string.day_2),
                context.getString(R.string.day_3),
                context.getString(R.string.day_4),
                context.getString(R.string.day_5),
                context.getString(R.string.day_6),
                context.getString(R.string.day_7)
        };

        return days[dayNumber - 1];
    }

    /**
     * monthNumber is 1-based, 1..12, and other values throw ArrayIndexOutOfBoundsException.
     * Callers add 1 to the zero-based Calendar.MONTH before passing it.
     */
    public static String monthName(Context context, int monthNumber) {

        String[] months = new String[]{
                context.getString(R.string.month_1),
                context.getString(R.string.month_2),
                context.getString(R.string.month_3),
                context.getString(R.string.month_4),
                context.getString(R.string.month_5),
                context.getString(R.string.month_6),
                context.getString(R.string.month_7),
                context.getString(R.string.month_8),
                context.getString(R.string.month_9),
                context.getString(R.string.month_10),
                context.getString(R.string.month_11),
                context.getString(R.string.month_12)
        };

        return months[monthNumber - 1];
    }

    /**
     * Uses the same 1..12 indexing as monthName, over the Hijri month resources.
     */
    public static String monthHijri(Context context, int monthNumber) {

        String[] months = new String[]{
                context.getString(R.string.hijri_1),
                context.getString(R.string.hijri_2),
                context.getString(R.string.hijri_3),
                context.getString(R.string.hijri_4),
                context.getString(R.string.hijri_5),
                context.getString(R.string.hijri_6),
                context.getString(R.string.hijri_7),
                context.getString(R.string.hijri_8),
                context.getString(R.string.hijri_9),
                context.getString(R.string.hijri_10),
                context.getString(R.string.hijri_11),
                context.getString(R.string.hijri_12)
        };

        return months[monthNumber - 1];
    }

    /**
     * Converts today's ISO date to a HijrahDate and then shifts it by plusDays, which may be zero
     * or negative. The month is formatted with "M", so it is unpadded and parses straight to 1..12
     * for monthHijri. The day keeps two digits from "dd". HijrahDate.from throws DateTimeException
     * for dates outside the calendar's supported range.
     */
    public static String hijriDate(Context context, int plusDays) {

        int year        = LocalDate.now().getYear();
        int monthOfYear = LocalDate.now().getMonthValue();
        int dayOfMonth  = LocalDate.now().getDayOfMonth();

        HijrahDate hijrahDate = HijrahDate.from(LocalDate.of(year, monthOfYear, dayOfMonth));
        HijrahDate advancedDate = hijrahDate.plus(plusDays, ChronoUnit.DAYS);

        String day = DateTimeFormatter.ofPattern(DAY).format(advancedDate);
        String month = DateTimeFormatter.ofPattern("M").format(advancedDate);
        String hijriYear = DateTimeFormatter.ofPattern(YEAR).format(advancedDate);

        return String.format(context.getString(R.string.hijri_date), day, monthHijri(context, Integer.parseInt(month)), hijriYear);
    }

    /**
     * Only month is parsed, and it must give 1..12, with leading zeros allowed. Day and year are
     * inserted exactly as given.
     */
    public static String hijriDate(Context context, String day, String month, String year) {

        return String.format(context.getString(R.string.hijri_date), day, monthHijri(context, Integer.parseInt(month)), year);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. DAY_OF_WEEK goes straight to dayName because
     * both use 1 for Sunday.
     */
    public static String displayStringDate(Context context) {

        Calendar c = Calendar.getInstance();

        int dayOfWeek   = c.get(Calendar.DAY_OF_WEEK);

        int monthOfYear = c.get(Calendar.MONTH) + 1;

        return StringUtils.use123(String.format(context.getString(R.string.display_string_date), dayName(context, dayOfWeek),
                c.get(Calendar.DAY_OF_MONTH), monthName(context,monthOfYear), c.get(Calendar.YEAR)));
    }

    /**
     * The day comes from this method's own Calendar as two digits. Month and year come from
     * tomorrowMonth and tomorrowYear, each of which builds a fresh Calendar.
     */
    public static String tomorrowDateString(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat(DAY, Locale.getDefault());

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);

        return StringUtils.use123(String.format(context.getString(R.string.display_tomorrow_string_date), sdf.format(c.getTime()), monthName(context, Integer.parseInt(tomorrowMonth())), tomorrowYear()));
    }

    public static String todayDayName(Context context) {

        Calendar c = Calendar.getInstance();

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        return dayName(context, dayOfWeek);
    }

    /**
     * Unlike todayDayName, this uses the platform's display name for the default locale rather
     * than the string resources.
     */
    public static String tomorrowDayName() {

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);

        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * Adding to DAY_OF_YEAR lets Calendar roll into the next month or year, so on a month's last
     * day this gives "1". The result is unpadded.
     */
    public static String tomorrowDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);

        return String.valueOf(c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The zero-based MONTH plus 1, unpadded. Tomorrow in January gives "1".
     */
    public static String tomorrowMonth() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);

        return String.valueOf(1 + c.get(Calendar.MONTH));
    }

    /**
     * Differs from the current year only when today is the year's last day.
     */
    public static String tomorrowYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);

        return String.valueOf(c.get(Calendar.YEAR));
    }

    /**
     * Returns false only when the stored time has the same yyyyMMdd stamp as now and fewer than 6
     * whole hours have passed, and true otherwise. Earlier by 5 h 59 min on the same day gives
     * hours 5 and false, while 6 h earlier gives true. One hour earlier but before midnight
     * changes the stamp, so it also gives true. A future time on the same day gives negative hours
     * and false.
     */
    public static boolean shouldCheckUpdate(long timeInMills) {

        Date date = new Date();
        Date then = new Date(timeInMills);
        long diff = (date.getTime() - then.getTime());
        long hours = TimeUnit.MILLISECONDS.toHours(diff);

        return  dateNow(FORMAT_STRING_1).equals(DateUtils.dateNow(FORMAT_STRING_1, timeInMills)) && hours < 6 ? false : true;
    }

    /**
     * Counts whole days elapsed since a fixed instant, truncated toward zero by TimeUnit.convert,
     * so the value rises by one every 24 hours.
     */
    public static String prayerMsgId() {

        Date date = new Date();
        Date start = new Date(1354996800000L);
        long diff = (date.getTime() - start.getTime());

        return String.valueOf(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
    }

    /**
     * Each TimeUnit conversion truncates independently, so 90 seconds gives seconds 90 and minutes
     * 1. That case skips the seconds branches and lands on the single-minute phrase.
     */
    public static String covertTimeToText(long timeInMills) {

        Date date = new Date();
        Date then = new Date(timeInMills);

        long diff = (date.getTime() - then.getTime());
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        long days = TimeUnit.MILLISECONDS.toDays(diff);

        String res = "null";
        // Branches are tried from the smallest unit upward, and the first match wins. Zero means
        // unknown, and a future time gives negative seconds and the seconds<1 phrase. Hours run to
        // 24 inclusive, so exactly 24 h still reads in hours and 25 h gives days 1. After the
        // hours branches days is at least 1, so any positive diff hits a branch.
        if(timeInMills == 0)
            res = AppShell.getContext().getString(R.string.unknown);
        else if(seconds < 1)
            res = AppShell.getContext().getString(R.string.convert_time_prefix);
        else if(seconds == 1)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_second_1));
        else if(seconds == 2)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_second_2));
        else if(seconds <= 10)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), seconds, AppShell.getContext().getString(R.string.convert_time_prefix_second_3));
        else if(seconds <= 59)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), seconds, AppShell.getContext().getString(R.string.convert_time_prefix_second_1));
        else if(minutes == 1)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_minute_1));
        else if(minutes == 2)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_minute_2));
        else if(minutes >= 3 && minutes <= 10)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), minutes, AppShell.getContext().getString(R.string.convert_time_prefix_minute_3));
        else if(minutes >= 11 && minutes <= 59)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), minutes, AppShell.getContext().getString(R.string.convert_time_prefix_minute_1));
        else if(hours == 1)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_hour_1));
        else if(hours == 2)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_hour_2));
        else if(hours >= 3 && hours <= 10)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), hours, AppShell.getContext().getString(R.string.convert_time_prefix_hour_3));
        else if(hours >= 11 && hours <= 24)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), hours, AppShell.getContext().getString(R.string.convert_time_prefix_hour_1));
        else if(days == 1)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_day_1));
        else if(days == 2)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_1), AppShell.getContext().getString(R.string.convert_time_prefix_day_2));
        else if(days >= 3 && days <= 10)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), days, AppShell.getContext().getString(R.string.convert_time_prefix_day_3));
        else if(days >= 11)
            res = String.format(AppShell.getContext().getString(R.string.convert_time_prefix_2), days, AppShell.getContext().getString(R.string.convert_time_prefix_day_1));

        return StringUtils.use123(res);
    }

    /**
     * A new SimpleDateFormat is built on every call, so concurrent callers share no formatter
     * state. It uses FORMAT_STRING_2 in the default locale.
     */
    public static String dateNow() {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(DateUtils.FORMAT_STRING_2, Locale.getDefault());

        return StringUtils.use123(simpleDateFormat.format(new Date()));
    }

    public static String dateNow(long timeInMills) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(FORMAT_STRING_2, Locale.getDefault());

        return StringUtils.use123(simpleDateFormat.format(new Date(timeInMills)));
    }

    /**
     * format is a SimpleDateFormat pattern, and an invalid one throws IllegalArgumentException.
     */
    public static String dateNow(String format) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(format, Locale.getDefault());

        return StringUtils.use123(simpleDateFormat.format(new Date()));
    }

    public static String dateNow(String format, long timeInMills) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(format, Locale.getDefault());

        return StringUtils.use123(simpleDateFormat.format(new Date(timeInMills)));
    }

    /**
     * date must hold year, month and day as three integers separated by literal dots. Fewer parts
     * throw ArrayIndexOutOfBoundsException, non-numbers throw NumberFormatException and impossible
     * dates throw DateTimeException. format uses java.time DateTimeFormatter syntax, not
     * SimpleDateFormat.
     */
    public static String formatDate(String format, String date) {

        String[] dateArr = date.split("\\.");

        int year  = Integer.parseInt(dateArr[0]);
        int month = Integer.parseInt(dateArr[1]);
        int day   = Integer.parseInt(dateArr[2]);

        LocalDate localDate = LocalDate.of(year,  month, day);

        return StringUtils.use123(DateTimeFormatter.ofPattern(format).format(localDate));
    }

    /**
     * The date part is day, monthName and year. The width 1 in "%1d" and "%1s" is only a minimum,
     * so it pads nothing. The month name comes from the passed context, while the installed_time
     * template comes from AppShell.getContext().
     */
    public static String updatedTime(Context context, long timeInMills) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMills);

        String dateString = String.format(Locale.getDefault(), "%1d %1s %1d", cal.get(Calendar.DAY_OF_MONTH), monthName(context, (cal.get(Calendar.MONTH) + 1)), cal.get(Calendar.YEAR));

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("h:mm a", Locale.getDefault());

        return StringUtils.use123(String.format(AppShell.getContext().getString(R.string.installed_time), dateString, simpleDateFormat.format(new Date(timeInMills))));
    }
}
