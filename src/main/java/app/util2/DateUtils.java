/*
 * Converts between the app's compact date strings (ddMMyyyy), time strings (HHmmss), display
 * formats and Unix seconds, and compares such values. Parsing uses the default locale and time
 * zone and SimpleDateFormat's lenient default, so an out-of-range field such as day 32 rolls into
 * the next month instead of failing. compactDateFormat, timeFormat and timeOnlyFormat are built
 * once on first use, while dateFormat and dateDashFormat are replaced by each call that touches
 * them. Since SimpleDateFormat keeps parse state, this sharing assumes single-threaded use. Most
 * methods catch their own parse failures and return a fixed fallback.
 */
package app.util2;

import app.alert.model.MachineLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 
 *         This class includes utility methods for dates handling
 *
 */
public class DateUtils {

	/**
	 * Not final, and it is concatenated into the cached compactDateFormat on first use, so
	 * changing it afterwards only affects formatters created later.
	 */
	public static String TIME_FORMAT = "HHmmss";
	public static SimpleDateFormat dateFormat;
	public static SimpleDateFormat dateDashFormat;
	public static SimpleDateFormat timeFormat;
	public static SimpleDateFormat timeOnlyFormat;
	public static SimpleDateFormat compactDateFormat;

	public static final String TAG = "d";

	/**
	 * Returns the Date.compareTo sign of two moments built from ddMMyyyy plus HHmmss. On the same
	 * day, "080000" against "093000" gives a negative value. Any parse failure returns 0, the same
	 * as equal moments.
	 */
	public static int compareDateTimes(String date1, String time1, String date2, String time2){
		if(compactDateFormat==null) {
			compactDateFormat = new SimpleDateFormat("ddMMyyyy" +TIME_FORMAT,
					Locale.getDefault());
		}
		try {
			Date date1WithTime = compactDateFormat.parse(date1+time1);
			Date date2WithTime = compactDateFormat.parse(date2+time2);
			return date1WithTime.compareTo(date2WithTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Parses an HHmmss string and reformats it as "hh:mm aa", so "143000" becomes "02:30 PM", with
	 * the AM/PM text following the default locale. Returns null when the input cannot be parsed.
	 */
	public static String formatTime12Hour(String timeIn24HourFormat) {
		String formattedTime12Hour = null;
		try {
			if (timeOnlyFormat == null) {
				timeOnlyFormat = new SimpleDateFormat("hh:mm aa",
						Locale.getDefault());
			}
			try {
				if (timeFormat == null) {
					timeFormat = new SimpleDateFormat(TIME_FORMAT,
							Locale.getDefault());
				}

				Date startTimeDate = timeFormat.parse(timeIn24HourFormat);

				formattedTime12Hour = timeOnlyFormat.format(startTimeDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formattedTime12Hour;
	}

	/**
	 * Gives the same ddMMyyyy result as getTodayDate but also writes it to the log file.
	 */
	public static String getTodayString() {
		Calendar now = Calendar.getInstance();

		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy",
				Locale.getDefault());
		String todayAsString = formatter.format(now.getTime());

		Logger.logInfoWithFile("Utility",
				"todayAsString: " + todayAsString);
		return todayAsString;
	}

	/**
	 * Uses Locale.ENGLISH so the day name is English whatever the device language, giving for
	 * example "Every Monday".
	 */
	public static String getCurrentDayName() {

		// current day
		Date currentDay = Calendar.getInstance().getTime();

		String currentDayString = "Every "
				+ new SimpleDateFormat("EEEE", Locale.ENGLISH)
						.format(currentDay.getTime());
		Logger.logInfoWithFile(TAG, "currentDay:" +currentDayString);

		return currentDayString;
	}

	public static String getCurrentTimeHHmm() {
		// create calendar instance with current time
		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm",
				Locale.getDefault());

		String currentTime = null;
		currentTime = timeFormat.format(calendar.getTime());
		return currentTime;
	}
	
	/**
	 * The Calendar's GMT zone does not reach the output: the formatter uses the default time zone.
	 * "Z" therefore yields the device's current offset, such as "+0530" or "-0800".
	 */
	public static String getCurrentTimeZone(){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
	    Date currentLocalTime = cal.getTime();
	    DateFormat date = new SimpleDateFormat("Z");           

	    String localTime = date.format(currentLocalTime);
	    Logger.logDebug("getCurrentTimeZone", localTime);
	    return localTime;    
	}

	public static String getCurrentTime() {
		String currentTime = null;

		try {
			// create calendar instance with current time
			Calendar calendar = Calendar.getInstance();

			SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT,
					Locale.getDefault());
			currentTime = timeFormat.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentTime;
	}
	
	public static long getCurrentUnixTime() {
		long currentMillisec = System.currentTimeMillis();

		// convert current time from milliseconds to seconds
		return currentMillisec / 1000;
	}

	/**
	 *
	 * @param year
	 * @param month month starting from 0 index. For Jan use 0, for Dec use 11.
	 * @param dayOfMonth
	 * @return String containing date in ddMMyyyy format
	 */
	public static String getFormattedDate(int year, int month, int dayOfMonth) {
		Logger.logInfoWithFile(TAG, "in getFormattedDate. month: "+month);

		GregorianCalendar pickerCal = null;

        String formattedDate = null;

		try{
			// The calendar starts at the current moment, so set changes only the date and keeps
			// the present time of day. Leniency means month 12 rolls into January of the next
			// year. This also replaces the shared dateFormat field.
			pickerCal = new GregorianCalendar();

			pickerCal.set(year, month, dayOfMonth);

			try{
				//Set the format of date really need
				dateFormat = new SimpleDateFormat( "ddMMyyyy",
						Locale.getDefault() );
				formattedDate = dateFormat.format(pickerCal.getTime());
			}catch(Exception e){
				e.printStackTrace();
			}

		}catch(Exception e){
			e.printStackTrace();
		}

        Logger.logInfoWithFile(TAG, "in getFormattedDate. returning : formattedDate"+formattedDate);
		return formattedDate;
	}

	/**
	 * 
	 * @param machineLocation
	 * @return date (dd-MM-yyyy) and 12 hour time, separated by a new line
	 */
	public static String formatDateAndTime(MachineLocation machineLocation) {

		// If the date fails to parse, only the newline is returned, because timeStr is computed
		// only after the date succeeds.
		String dateStr = "";
		String timeStr = "";

		try {

			dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());
			Date date = dateFormat.parse(machineLocation
					.getDate());

			SimpleDateFormat formatter = new SimpleDateFormat(
					"dd-MM-yyyy", Locale.getDefault());
			dateStr = formatter.format(date);

			timeStr = formatTime12Hour(machineLocation.getTime());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return (dateStr + "\n" + timeStr);
	}

	/**
	 * Turns ddMMyyyy into dd-MMM-yyyy with the month abbreviated in the default locale's language.
	 * An unparseable input gives an empty string.
	 */
	public static String formatDateDashed(String dateStr) {
		String formattedDate = "";
		try {
			dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());
			Date date = dateFormat.parse(dateStr);

			dateDashFormat = new SimpleDateFormat("dd-MMM-yyyy",
					Locale.getDefault());
			formattedDate = dateDashFormat.format(date);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return formattedDate;
	}

	/**
	 * 
	 * @param searchedPassedDate
	 *            ddMMyyyy format
	 * @return
	 */
	public static long getDaysOld(String searchedPassedDate) {
		// The result stays -1 when either date fails to parse.
		long days = -1;

		//ddmmyyyy format.. eg. 10062016
		SimpleDateFormat myFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());

		try {
			Date date1 = myFormat.parse(searchedPassedDate);

			//current Date
			Date date2 = myFormat.parse(getTodayDate());

			TimeZone zone = myFormat.getTimeZone();
			// Both values are midnights in the default zone. Adding each moment's own zone offset
			// puts them on the same wall-clock scale, so a daylight-saving change between them
			// cannot shorten a day and truncate the count. A date two days before today gives 2,
			// today gives 0, and later dates give negative counts.
			long diff = (date2.getTime() + zone.getOffset(date2.getTime()))
					- (date1.getTime() + zone.getOffset(date1.getTime()));

			days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

			Logger.logInfoWithFile(TAG,"in getHowOldDate. days: " + days);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return days;
	}
	
	/**
	 * Returns the ddMMyyyy date 90 calendar days before today, or null if formatting fails.
	 */
	public static String getDate90DaysAgo() {
		String date = null;
		try {
			// create calendar instance with current time
			Calendar calendar = Calendar.getInstance();

			// go back 90 days
			calendar.add(Calendar.DATE, -90);

			Date nextDayDate = calendar.getTime();

			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());
			date = dateFormat.format(nextDayDate);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 
	 * @param nDayOld
	 * @return timeStamp in unix time.
	 */
	public static long getNDaysAgoUnixTime(int nDayOld) {
		// The result is in Unix seconds. Calendar days are subtracted from the current moment,
		// keeping the time of day, and the milliseconds are divided by 1000. Returns 0 on failure.
		long nDayOldTimeInMills = 0;
		try {
			// create calendar instance with current time
			Calendar calendar = Calendar.getInstance();

			// go back nDayOld days
			calendar.add(Calendar.DATE, -nDayOld);

			Date nDayOldDate = calendar.getTime();

			nDayOldTimeInMills = (calendar.getTimeInMillis()) / 1000;

			Logger.logInfoWithFile(TAG,
					"in getNDaysOldUnixTime. nDayOldTimeInMills: " + nDayOldTimeInMills);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nDayOldTimeInMills;
	}

	/**
	 * Calendar arithmetic rolls over month and year ends, so the last day of a month yields the
	 * first of the next. A ParseException gives null, while a null input throws
	 * NullPointerException from parse, which is not caught here.
	 */
	public static String getNextDay(String dateStr) {
		String nextDayDateStr = null;
		try {

			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());

			Date date = dateFormat.parse(dateStr);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// add one day
			cal.add(Calendar.DATE, +1);

			// format the resulting date
			nextDayDateStr = dateFormat.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return nextDayDateStr;
	}

	/**
	 * Works like getNextDay but steps back one day, so the first of a month yields the last day of
	 * the previous one; it has the same null results.
	 */
	public static String getPreviousDay(String dateStr) {
		String previousDateStr = null;
		try {

			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());

			Date date = dateFormat.parse(dateStr);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// subtract one day
			cal.add(Calendar.DATE, -1);

			// format the resulting date
			previousDateStr = dateFormat.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return previousDateStr;
	}

	/**
	 * Returns elapsed time as total hours and two-digit minutes, dropping seconds, or null on a
	 * parse failure. From "080000" to "091530" on the same day the gap is 75.5 minutes, giving
	 * "1:15". Hours are not wrapped at 24, so a gap of exactly 26 hours reads "26:00".
	 */
	public static String getTimeDifference(String startDate, String startTime,
			String endDate, String endTime) {
		String timeDifference = null;
		try {

			int mins;

			SimpleDateFormat format = new SimpleDateFormat(
					"ddMMyyyy" +TIME_FORMAT, Locale.getDefault());

			Date startDateTime = null;
			try {
				startDateTime = format.parse(startDate + startTime);
				Date endDateTime = format.parse(endDate + endTime);

				long difference = endDateTime.getTime()
						- startDateTime.getTime();
				int hours = (int) (difference / (1000 * 60 * 60));
				mins = (int) (difference / (1000 * 60)) % 60;

				if (mins < 10) {
					timeDifference = hours + ":" + "0" + mins;
				} else {
					timeDifference = hours + ":" + mins;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeDifference;
	}

	/**
	 * Returns today as ddMMyyyy. getDaysOld, isToday and the SMS forwarding end-date checks
	 * compare against this string, so they depend on its format.
	 */
	public static String getTodayDate() {
		String currentDate = null;
		try {
			// create calendar instance with current time
			Calendar calendar = Calendar.getInstance();
		
			Date currentTime = calendar.getTime();

			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());
			currentDate = dateFormat.format(currentTime);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentDate;
	}
	
	public static String getTodayShortDate() {
		String todayShortDate = null;
		try {
			// create calendar instance with current time
			Calendar calendar = Calendar.getInstance();
		
			Date currentTime = calendar.getTime();

			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy",
					Locale.getDefault());
			todayShortDate = dateFormat.format(currentTime);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return todayShortDate;
	}

	public static long getUnixTimeFromDateTime(String dateStr, String timeStr) {
		long dateTimeStampUnixTime = 0;
		try {
			// parse date and time
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"ddMMyyyy" +TIME_FORMAT, Locale.getDefault());
			Date dateStamp = null;
			try {
				dateStamp = dateFormat.parse(dateStr + timeStr);
			} catch (ParseException e1) {
		
				e1.printStackTrace();
			}
			// When parsing fails dateStamp stays null, so this line throws and the outer catch
			// leaves the result at 0.
			dateTimeStampUnixTime = (dateStamp.getTime()) / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateTimeStampUnixTime;
	}

	/**
	 * The cut-off keeps the current time of day while the parsed date is a midnight. A date
	 * exactly 91 days back therefore counts as older and one 90 days back does not. Unparseable
	 * input also counts as older.
	 */
	public static boolean isOlderThan91Days(String inputDateStr) {
		try {
			Calendar calendar = Calendar.getInstance();

			// go back 91 days
			calendar.add(Calendar.DATE, -91);

			// date of 91 days old
			Date oldest91Date = calendar.getTime();

			// parse inputDateStr
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy",
					Locale.getDefault());
			Date inputDate = dateFormat.parse(inputDateStr);

			int result = oldest91Date.compareTo(inputDate);
			return (result >= 0);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}

	/* check if firstDate & time is older than secondDate & time */
	public static boolean isFirstDateTimeOlderThanSecond(String date1Str,
			String startTime1, String date2Str, String startTime2) {

		// True only when the first moment is strictly earlier; equal moments and parse failures
		// give false.
		Logger.logInfoWithFile(TAG,"in isFirstDateTimeOldThanSecond(). date1Str: " + date1Str +"\tdate2Str"+date2Str);

		if(compactDateFormat==null) {
			compactDateFormat = new SimpleDateFormat("ddMMyyyy" +TIME_FORMAT,
					Locale.getDefault());
		}
		try {
			Date dateTime1 = compactDateFormat.parse(date1Str + startTime1);
			Date dateTime2 = compactDateFormat.parse(date2Str + startTime2);

			Logger.logInfoWithFile(TAG,"in compareDateTime(). dateTime1: " + dateTime1+"\tdateTime2"+dateTime2);

			int result = dateTime1.compareTo(dateTime2);
			return (result < 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/* returns true if firstDate is after secondDate */
	public static boolean isFirstDateAfterSecond(String date1Str, String date2Str) {

		// Compares whole days, true only when the first is strictly later. Parse failures also
		// answer true, so callers that stop on an expired end date stop when either string is
		// unreadable too.
		Logger.logInfoWithFile(TAG,"in compareDates(). date1Str: " + date1Str +"\tdate2Str"+date2Str);

		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy",
				Locale.getDefault());
		try {
			Date date1 = sdf.parse(date1Str);
			Date date2 = sdf.parse(date2Str);

			Logger.logInfoWithFile(TAG,"in compareDates(). date1: " + date1+"\tdate2"+date2);

			int result = date1.compareTo(date2);
			return (result > 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// returning true by default
		return true;
	}

	/**
	 * Plain string comparison with getTodayDate, so the input must already be ddMMyyyy, and a null
	 * input throws NullPointerException.
	 */
	public static boolean isToday(String inputDate){

		return inputDate.equalsIgnoreCase(getTodayDate());
	}

	/**
	 * The second argument is a span in seconds, and the result is true when less than that has
	 * elapsed since commandUnixTime. With a threshold of 300, a command sent 299 seconds ago gives
	 * true and one sent 300 seconds ago gives false. A command time in the future gives a negative
	 * gap, so it also returns true.
	 */
	public static boolean isTimeLessThan(long commandUnixTime, int mintuesInSecond) {
		boolean isLessResult = false;
		try {

			long currentUnixTime = getCurrentUnixTime();

			Logger.logInfoWithFile(TAG,"in isTimeLessThan(). "+"\tcurrentUnixTime:"+currentUnixTime+" unixTimeToCheck:"+commandUnixTime );
			long timeDiff = currentUnixTime - commandUnixTime;

			if (timeDiff < mintuesInSecond) {
				// acknowledged within mintueInSecond
				isLessResult = true;
			}
			Logger.logInfoWithFile(TAG,"timeDiff: " + timeDiff + " comparing to compareTime:"
					+ mintuesInSecond+"...isLessResult: "+isLessResult);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isLessResult;
	}
}
