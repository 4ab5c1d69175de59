package com.m123.chat.android.library.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {	

	public static Date convertDate(int day, int month, int year) {
		String dateString = Integer.toString(year) + ((month < 10) ? "0" + month : month) + ((day < 10) ? "0" + day : day) ;
		SimpleDateFormat simpleDateFormat = null ;
		Date date = null ;
		try {
			simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			simpleDateFormat.setLenient(false) ;
			date = simpleDateFormat.parse(dateString);						
		} catch (ParseException e) {
			date = null ;
			e.printStackTrace();
		}	
		return date ;
	}

	public static Long convertDateToMillis( String dateString, SimpleDateFormat simpleDateFormat) {
		Date date ;
		if(dateString == null || dateString.trim().isEmpty() || simpleDateFormat == null) return null;

		simpleDateFormat.setLenient(false);
		simpleDateFormat.setTimeZone( TimeZone.getTimeZone("UTC"));


		try {
			date = simpleDateFormat.parse(dateString);

			return (date != null) ? date.getTime() : null;

            } catch (ParseException e) {
			date = null ;
			e.printStackTrace();
		}
		return null;
	}

	public static String convertDateToString(Date date, SimpleDateFormat simpleDateFormat) {
		String dateString = null ;
		if(date == null ||simpleDateFormat == null) return null;
		try {
			dateString = simpleDateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			dateString = null ;
		}
		return dateString;
	}
	
	public static ArrayList<Integer> getTodayMinusEighteeYears(){
		ArrayList<Integer> list = new ArrayList<Integer>();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -18);
		list.add(cal.get(Calendar.DAY_OF_MONTH));
		list.add(cal.get(Calendar.MONTH) + 1);
		list.add(cal.get(Calendar.YEAR));
		return list;
	}
		
	public static boolean isBeforeYesterday(Calendar c) {		
		Calendar beforeYesterday = Calendar.getInstance();
		beforeYesterday.add(Calendar.DAY_OF_YEAR, -2);
		return isSameDay(beforeYesterday, c);
	}
	
	public static boolean isLessThanFiveMinutesAgo(Calendar c) {
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - c.getTimeInMillis();
		return diff <= 5 * 60 * 1000L;		
	}	
	
	public static boolean isOneHourAgo(Calendar c) {	
		Calendar hourAgo = Calendar.getInstance();
		hourAgo.add(Calendar.HOUR_OF_DAY, -1);
		return isSameHour(hourAgo, c);
	}

	/**
    *Check if two calendars represent the same day ignoring time.
    *</p>
    *@param cal1 the first calendar, not altered, not null
    *@param cal2 the second calendar, not altered, not null
    *@return true if they represent the same day
    *@throws IllegalArgumentException if either calendar is <code>null</code>
    */
	private static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
		cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
		cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
		}

	public static boolean isSameHour(Calendar cal) {
		return isSameHour(cal, Calendar.getInstance());
	}
	/**
    *Check if two calendars represent the same hour of the same day.
    *</p>
    *@param cal1 the first calendar, not altered, not null
    *@param cal2 the second calendar, not altered, not null
    *@return true if they represent the same hour
    *@throws IllegalArgumentException if either calendar is <code>null</code>
    */
	public static boolean isSameHour(Calendar cal1, Calendar cal2) {
		if ( (cal1 == null) || (cal2 == null) ) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return isSameDay(cal1,cal2) && (cal1.get(Calendar.HOUR_OF_DAY)  == cal2.get(Calendar.HOUR_OF_DAY));
	}

	/**
	*Check if two calendars represent the same minute of the same hour and day.
	*</p>
	*@param cal1 the first calendar, not altered, not null
	*@param cal2 the second calendar, not altered, not null
	*@return true if they represent the same minute
	*@throws IllegalArgumentException if either calendar is <code>null</code>
	*/
	public static boolean isSameMinute(Calendar cal1, Calendar cal2) {
		if ( (cal1 == null) || (cal2 == null) ) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return isSameDay(cal1,cal2) && (isSameHour(cal1, cal2)) && (cal1.get(Calendar.MINUTE)  == cal2.get(Calendar.MINUTE));
	}


	/**
	*Check if two calendars represent the same month number ignoring day.
	*</p>
	*@param cal1 the first calendar, not altered, not null
	*@param cal2 the second calendar, not altered, not null
	*@return true if they represent the same month
	*@throws IllegalArgumentException if either calendar is <code>null</code>
	*/
	public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
		if ( (cal1 == null) || (cal2 == null) ) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
	}

	/**
	*Check if two calendars represent the same week number of the same year.
	*</p>
	*@param cal1 the first calendar, not altered, not null
	*@param cal2 the second calendar, not altered, not null
	*@return true if they represent the same week
	*@throws IllegalArgumentException if either calendar is <code>null</code>
	*/
	public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
		if ( (cal1 == null) || (cal2 == null) ) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		int cal1Year = weekYear(cal1);
		int cal1Week = cal1.get(Calendar.WEEK_OF_YEAR);
		int cal2Year = weekYear(cal2);
		int cal2Week = cal2.get(Calendar.WEEK_OF_YEAR);
		return cal1Year == cal2Year && cal1Week == cal2Week;
	}

	private static int weekYear(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		if (cal.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) return year + 1;
		if (cal.get(Calendar.MONTH) == Calendar.JANUARY && week >= 52) return year - 1;
		return year;
	}

	/**
	*Check if a calendar represent the same day  now Ignore hours and minutes
	*</p>
	*@return true if they represent the same day now
	*@throws IllegalArgumentException if calendar is <code>null</code>
	*/
	public static boolean isToday(Calendar cal){
		return isSameDay(cal,Calendar.getInstance());
	}
	/**
	*Check if a calendar represent the same day yesterday as the current date Ignore hours and minutes
	*</p>
	*@return true if it represent the same day yesterday
	*@throws IllegalArgumentException if calendar is <code>null</code>
	*/
	public static boolean isYesterday(Calendar cal){
		Calendar oneDayAgo = Calendar.getInstance();
		oneDayAgo.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(oneDayAgo, cal);
	}
}
