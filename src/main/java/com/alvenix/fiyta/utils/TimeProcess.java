/*
 * Supplies the current time as fixed-width digit strings, shifts and compares dates, and reshapes
 * "yyyy-MM-dd HH:mm:ss" text for display. Most getters read the clock through
 * android.text.format.Time, add one to its zero-based month, and pad each field with formatNumber,
 * so every field has at least two digits and strings such as yyyyMMddHHmmss keep their width. Day
 * offsets go through getDataFromDay, which moves a Calendar's day field and lets the calendar roll
 * into a neighbouring month. The string methods cut at fixed indexes and fall back to a default
 * when the text is too short or cannot be parsed.
 */
package com.alvenix.fiyta.utils;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeProcess {

	/**
	 * 获得当前月份的最大天数
	 * 
	 * @return
	 */
	public static int getMaxDay() {
		// getActualMaximum accounts for leap years, so February gives 28 or 29 and other months
		// give 30 or 31.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static String getUploadTime() {
		// Gives today as yyyy/MM/dd; Time.month counts from 0, so month 0 prints as 01.
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		String day = formatNumber(time.monthDay);
		return year + "/" + month + "/" + day;

	}

	/**
	 * 取现在的时间
	 * 
	 * @return
	 */
	public static String getNowTime() {
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		String day = formatNumber(time.monthDay);
		String hour = formatNumber(time.hour);
		String minute = formatNumber(time.minute);
		String second = formatNumber(time.second);
		// Fourteen digits, yyyyMMddHHmmss, with no separators.
		return year + month + day + hour + minute + second;
	}

	/**
	 * 当前时间段的开始时间
	 * 
	 * @return
	 */
	public static String getNowStartTime() {
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		String day = formatNumber(time.monthDay);
		String hour = formatNumber(time.hour);
		// Minutes and seconds are fixed at zero, giving the start of the current hour.
		return year + month + day + hour + "0000";
	}

	/**
	 * 取今天的开始时间
	 * 
	 * @return
	 */
	public static String getTodayStartTime() {
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		String day = formatNumber(time.monthDay);
		return year + month + day + "000000";
	}

	/**
	 * 取今天的时间
	 * 
	 * @return
	 */
	public static String getTodayDate() {
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		String day = formatNumber(time.monthDay);
		return year + month + day;
	}

	/**
	 * 取本周周一时间
	 * 
	 * @return
	 */
	public static String getWeekStartTime() {
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the week is taken to start on
		// Monday. Sunday goes back 6 days and any other day goes back weekday − 2: Wednesday (4)
		// gives 2 − 4 = −2, and Monday (2) gives 0.
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		if (weekday == 1) {
			weekday = -6;
		} else {
			weekday = 2 - weekday;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// add rolls across month and year boundaries, so a Monday in the previous month still
		// comes out right.
		calendar.add(calendar.DAY_OF_MONTH, weekday);

		System.out.println("时间计算 ：" + df.format(calendar.getTime()));
		// The time of day is forced to midnight by appending six zeros.
		return df.format(calendar.getTime()) + "000000";

	}

	/**
	 * 取本月1号开始时间
	 * 
	 * @return
	 */
	public static String getMonthStartTime() {
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		// The day is fixed at 01 and the time at midnight.
		return year + month + "01000000";
	}

	/**
	 * 当前日期大于 现在的日期
	 * 
	 * @param time
	 * @return true 时间时间大于现在时间
	 */
	public static boolean isBigerNowTime(String time) {
		boolean fRet = false;

		// Null input, unparseable input and a time equal to now all give false; only a strictly
		// later time gives true.
		if (time != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date d1 = df.parse(time);
				Date data = new Date();
				if (d1.getTime() > data.getTime()) {
					fRet = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return fRet;
	}

	/**
	 * 开始时间 比 结束时间大
	 * 
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public static boolean isBigerTime(String startTime, String endTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d1 = df.parse(startTime);
			Date d2 = df.parse(endTime);
			// The comparison is strict, so equal times give false, as do parse failures.
			if (d1.getTime() > d2.getTime()) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 信息列表时间数据转换格式显示
	 * 
	 * @param time
	 * @return
	 */
	public static String changeDataStyle(String time) {
		String style = "time";
		try {
			// Takes characters 5–15 of yyyy-MM-dd HH:mm:ss, that is MM-dd HH:mm, and turns them
			// into MM月dd日HH:mm. Null or text shorter than 16 characters throws inside the try, and
			// the literal "time" is returned instead.
			style = time.substring(5, 16).replaceAll("-", "月")
					.replaceAll(" ", "日");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return style;
	}

	public static String date2String(Date date) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return time.format(date);
	}

	public static String date2StringMin(Date date) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sTime = time.format(date);
		// Drops the last three characters, ":ss", leaving yyyy-MM-dd HH:mm.
		return sTime.substring(0, sTime.length() - 3);
	}

	/*
	 * 将yyyy-MM-dd HH:mm:ss格式的时间转换为MM月dd HH:mm:ss格式
	 */
	public static String dateFormat(String time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(time);
			SimpleDateFormat timeFormat = new SimpleDateFormat("MM月dd HH:mm:ss");

			time = timeFormat.format(date);
		} catch (Exception e) {

		}
		// If parsing fails, the input string comes back unchanged.
		return time;
	}

	public static String getDateFromTime(String time) {
		// Keeps the first 10 characters, the yyyy-MM-dd part; null or shorter strings come back as
		// given.
		if (time == null || time.length() < 10) {
			return time;
		}
		return time.substring(0, 10);
	}

	public static String getShortTime(String time) {
		String shortTime = time;
		try {
			// Characters 5–15 give MM-dd HH:mm. On failure the input itself is returned, including
			// null.
			shortTime = time.substring(5, 16);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shortTime;
	}

	/**
	 * 取录音时长,返回格式为时分秒，如 01:59:59
	 */
	public static String getRecordTime(int time) {
		String s = "";
		// The input is in seconds. Under a minute it gives 00:SS, under an hour MM:SS, and under a
		// day HH:MM:SS; from 86400 on it gives the plain number of seconds. Example 3725: hour = 1
		// and the remainder 125 gives 02 minutes and 05 seconds, so the result is 01:02:05.
		if (time < 60) {
			s = "00:" + formatNumber(time);
		} else if (time < 60 * 60) {
			s = formatNumber(time / 60) + ":" + formatNumber(time % 60);
		} else if (time < 86400) {
			int hour = time / 3600;
			int min = time % 3600;
			s = formatNumber(hour) + ":" + formatNumber(min / 60) + ":"
					+ formatNumber(min % 60);
		} else {
			s = time + "";
		}
		return s;
	}

	public static String formatNumber(int time) {
		// Prefixes 0 to any value below 10, so 7 becomes 07 and a four-digit year stays as it is.
		return time < 10 ? "0" + time : "" + time;
	}

	/**
	 * 格式化输出时间 格式：2015-09-09 09:39:12
	 * 
	 * @return
	 */
	public static String toTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(time));
	}

	/**
	 * 处理信息时间的显示方式
	 * 
	 * @param time
	 * @return
	 */
	public static String toSmsTime(String time) {
		String sTime = "";
		try {

			// Skips the first two year digits, so yyyy-MM-dd HH:mm becomes yy/MM/dd HH:mm. Short
			// or null input leaves an empty string.
			sTime = time.substring(2, 16).replaceAll("-", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sTime;
	}

	/**
	 * 获得带年份的时间，格式：yyyy/MM/dd HH:mm
	 * 
	 * @param time
	 * @return
	 */
	public static String toYearTime(String time) {
		String sTime = "";
		try {
			// Returns yyyy-MM-dd HH:mm with slashes in place of dashes, or an empty string on
			// failure.
			sTime = time.substring(0, 16).replaceAll("-", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sTime;
	}

	/**
	 * 将毫秒数转换为Date
	 * 
	 * @return
	 */
	public static Date toDate(long time) {
		return new Date(time);
	}

	// 获得当天的结束时间
	public static String getTodayEndTime() {
		final Time time = new Time();
		time.setToNow();
		String year = formatNumber(time.year);
		String month = formatNumber(time.month + 1);
		String day = formatNumber(time.monthDay);
		// Minute-precision end of day in yyyy-MM-dd 23:59 form, unlike the digit-only start-time
		// getters.
		return year + "-" + month + "-" + day + " 23:59";
	}

	/**
	 * 比较传过来的数据是否大于现在的数据
	 * 
	 * @param date
	 * @return
	 */
	public static boolean isDateBigNow(String date) {
		// Starts as true, so a date that cannot be parsed counts as not earlier than today.
		boolean isBig = true;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Time time = new Time();
			time.setToNow();
			String year = formatNumber(time.year);
			String month = formatNumber(time.month + 1);
			String day = formatNumber(time.monthDay);

			String DATE2 = year + "-" + month + "-" + day;
			// Both sides are parsed with yyyy-MM-dd, so the comparison is by day and today itself
			// gives true. DateFormat.parse(String) stops after the pattern, so any trailing time
			// text is ignored.
			Date dt1 = df.parse(date);
			Date dt2 = df.parse(DATE2);

			if (dt1.getTime() < dt2.getTime()) {
				isBig = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return isBig;
	}

	// 获得昨天的开始时间

	public static String getYesterdayStartTime() {
		final Time time = new Time();
		time.setToNow();

		Calendar cl = Calendar.getInstance();

		// set changes only year, month and day; the clock fields from getInstance remain, but only
		// the date fields are read afterwards.
		cl.set(time.year, time.month, time.monthDay);

		// Yesterday is day − 1. On the 1st this becomes day 0, which the lenient calendar rolls to
		// the last day of the previous month.
		Calendar calendar = getDataFromDay(cl, 1);

		String year = formatNumber(calendar.get(Calendar.YEAR));
		String month = formatNumber(calendar.get(Calendar.MONTH) + 1);
		String day = formatNumber(calendar.get(Calendar.DAY_OF_MONTH));

		return year + "-" + month + "-" + day + " 00:00";
	}

	// 获得昨天的结束时间

	public static String getYesterdayEndTime() {
		final Time time = new Time();
		time.setToNow();

		Calendar cl = Calendar.getInstance();
		cl.set(time.year, time.month, time.monthDay);
		Calendar calendar = getDataFromDay(cl, 1);
		String year = formatNumber(calendar.get(Calendar.YEAR));
		String month = formatNumber((calendar.get(Calendar.MONTH) + 1));
		String day = formatNumber(calendar.get(Calendar.DAY_OF_MONTH));

		return year + "-" + month + "-" + day + " 23:59";
	}

	public static String getThreeDay() {
		final Time time = new Time();
		time.setToNow();

		Calendar cl = Calendar.getInstance();
		cl.set(time.year, time.month, time.monthDay);
		// Three days back, with the time given as 00:00.
		Calendar calendar = getDataFromDay(cl, 3);
		String year = formatNumber(calendar.get(Calendar.YEAR));
		String month = formatNumber(calendar.get(Calendar.MONTH) + 1);
		String day = formatNumber(calendar.get(Calendar.DAY_OF_MONTH));

		return year + "-" + month + "-" + day + " 00:00";
	}

	// 获得七日的开始时间

	public static String getSevenStartDay() {
		final Time time = new Time();
		time.setToNow();

		Calendar cl = Calendar.getInstance();

		cl.set(time.year, time.month, time.monthDay);

		// Six days back, so today plus the six days before it make up seven days.
		Calendar calendar = getDataFromDay(cl, 6);

		String year = formatNumber(calendar.get(Calendar.YEAR));
		String month = formatNumber(calendar.get(Calendar.MONTH) + 1);
		String day = formatNumber(calendar.get(Calendar.DAY_OF_MONTH));

		return year + month + day + "000000";
	}

	/**
	 * 向前或向后extent天
	 * 
	 * @param cl
	 * @param extent
	 * @return
	 */
	private static Calendar getDataFromDay(Calendar cl, int extent) {
		// Mutates and returns the same Calendar. A positive extent moves back and a negative one
		// moves forward. Out-of-range days rely on the calendar's lenient default to roll into
		// another month: day 3 − 6 = −3 means three days before the previous month's last day.
		int day = cl.get(Calendar.DAY_OF_MONTH);
		cl.set(Calendar.DAY_OF_MONTH, day - extent);
		return cl;
	}

	/**
	 * 
	 * @param date
	 *            yyyyMMdd
	 * @param extent
	 * @return yyyyMMdd
	 */
	public static String getDay(String date, int extent) throws Exception {
		String nYear, nMonth, nDay;
		int year, month, day;

		// Expects at least eight digits in yyyyMMdd form; shorter or non-numeric text throws out
		// of the method.
		year = Integer.valueOf(date.substring(0, 4));
		month = Integer.valueOf(date.substring(4, 6));
		day = Integer.valueOf(date.substring(6, 8));

		Calendar cl = Calendar.getInstance();
		cl.set(year, month - 1, day);

		// extent is negated because getDataFromDay subtracts, so a positive extent moves forward:
		// day 31 of a 31-day month plus 1 becomes day 1 of the next month.
		Calendar calendar = getDataFromDay(cl, -extent);

		nYear = formatNumber(calendar.get(Calendar.YEAR));
		nMonth = formatNumber(calendar.get(Calendar.MONTH) + 1);
		nDay = formatNumber(calendar.get(Calendar.DAY_OF_MONTH));

		return nYear + nMonth + nDay;

	}

	/**
	 * 获取N天前的时间距离现在相隔的天数
	 * @param latestTime
	 * @return
	 */
	public static int getDayFromNow(long latestTime) {
		// Gives whole days elapsed, truncated: 36 hours ago gives 1, and a future time gives 0 or
		// a negative count. The divisor 1000*60*60*24 = 86,400,000 fits in an int.
		return (int)((System.currentTimeMillis() - latestTime)/(1000*60*60*24));
	}
}
