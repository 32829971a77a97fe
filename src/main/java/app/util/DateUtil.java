/*
 * Date and time helpers built on SimpleDateFormat with the default locale. The 12-hour and HHmmss
 * parsers are created lazily and then reused by both 12-hour converters, while the other methods
 * build local formatters. Failures are printed and turn into null, an empty string or 0 instead of
 * an exception.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public final static String TAG = "c";
    /**
     * Replaced on each formatDateForDisplay call and read by no other method here.
     */
    public static SimpleDateFormat dateFormat;
    /**
     * Null until the first 12-hour conversion, then shared by both converters.
     */
    public static SimpleDateFormat timeFormat12h;
    public static SimpleDateFormat timeFormatHms;

    /**
     * Parses a 24-hour HHmmss string and reformats it as hh:mm aa. For example, 143005 becomes
     * 02:30 PM in an English locale. Null or unparseable input is caught and returns null.
     */
    public static String convertTo12HourTimeFormat(String timeStr) {
        System.out.println("in convertTo12HourTimeFormat. timeStr: " + timeStr);
        String time12HourString = null;

        if (DateUtil.timeFormat12h == null) {
            DateUtil.timeFormat12h = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

            System.out.println("in convertTo12HourTimeFormat. sdf12HourPM: " + DateUtil.timeFormat12h);
        }

        try {
            if (DateUtil.timeFormatHms == null)
                DateUtil.timeFormatHms = new SimpleDateFormat("HHmmss", Locale.getDefault());
            Date hhmmssTime = DateUtil.timeFormatHms.parse(timeStr);
            time12HourString = DateUtil.timeFormat12h.format(hhmmssTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("in convertTo12HourTimeFormat. time12HourString: " + time12HourString);
        return time12HourString;
    }

    /**
     * Does the same conversion as convertTo12HourTimeFormat, including the null result on bad
     * input, but without the console output.
     */
    public static String convertTo12HourSilently(String timeStr) {
        String time12HourString = null;

        try {
            if (DateUtil.timeFormat12h == null)
                DateUtil.timeFormat12h = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

            try {
                if (DateUtil.timeFormatHms == null)
                    DateUtil.timeFormatHms = new SimpleDateFormat("HHmmss", Locale.getDefault());

                Date hhmmssTime = DateUtil.timeFormatHms.parse(timeStr);
                time12HourString = DateUtil.timeFormat12h.format(hhmmssTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return time12HourString;
    }

    /**
     * Returns today as ddMMyyyy in the default time zone, for example 09072016 for 9 July 2016.
     */
    public static String getTodayDateString() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter2 = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        String todayAsString = formatter2.format(calendar.getTime());
        AppLog.verbose("Utility", "todayAsString: " + todayAsString);
        return todayAsString;
    }

    /**
     * The clock is 24-hour, so 2:30:05 PM gives 143005.
     */
    public static String getCurrentTimeHms() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    public static String getCurrentTimeHm() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HHmm", Locale.getDefault());
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    public static String getCurrentTimeZoneOffset() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(tz, Locale.getDefault());
        Date d = cal.getTime();

        // No zone is set on this formatter, so it prints the device's default offset, for example
        // +0530. The GMT calendar does not change the result because a Date is a bare instant.
        SimpleDateFormat formatter = new SimpleDateFormat("Z");
        String dateAsString = formatter.format(d);
        AppLog.info("getCurrentTimeZone", dateAsString);
        return dateAsString;
    }

    public static long getUnixTimeNow() {
        // Integer division drops the milliseconds, so 1468055895999 becomes 1468055895.
        long unixTime = System.currentTimeMillis() / 1000L;
        return unixTime;
    }

    /**
     * Turns ddMMyyyy into dd-MMM-yyyy, for example 09072016 into 09-Jul-2016 in an English locale.
     * It returns an empty string on failure.
     */
    public static String formatDateForDisplay(String dateString) {
        String formattedDateString = "";

        try {
            DateUtil.dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            Date date = dateFormat.parse(dateString);
            formattedDateString = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return formattedDateString;
    }

    /**
     * Gives the same ddMMyyyy result as getTodayDateString and differs only in its log tag.
     */
    public static String getTodayDateLogged() {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();

        SimpleDateFormat formatter2 = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        String todayAsString = formatter2.format(today);
        AppLog.verbose(TAG, "in getTodayDate(). todayAsString: " + todayAsString);
        return todayAsString;
    }

    //to generate a unix timestamp like 1468055895
    public static long getUnixTimeFromDateTime(String datePart, String timePart) {
        // This local formatter shadows the static dateFormat field, which stays untouched. The
        // time is read in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.getDefault());//format the string depending on how you get the date and time strings

        // Expects ddMMyyyy followed by HHmmss, for example 09072016 and 143005. A null part
        // becomes the text null, which fails to parse.
        String completeDateString = datePart + timePart;

        Date dateObj = null;
        try {
            dateObj = dateFormat.parse(completeDateString);
            AppLog.verbose(TAG, "in getUnixTimeFromDateTime. dateObj: " + dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //unix time in seconds (unixtime_seconds)
        long miliValue = 0;
        // A failed parse leaves dateObj null, so the method returns 0 rather than throwing.
        if (dateObj != null)
            miliValue = dateObj.getTime() / 1000;

        AppLog.verbose(TAG, "in getUnixTimeFromDateTime. miliValue: " + miliValue);
        return miliValue;
    }

}
