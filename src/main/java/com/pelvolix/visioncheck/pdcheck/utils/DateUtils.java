package com.pelvolix.visioncheck.pdcheck.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * The input must match "yyyy-MM-dd HH:mm:ss". A parse failure returns "".
     */
    public static String getFormatDate(String strDate){
        return getFormatDate(strDate, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getFormatDate(String strDate, String dateFormat){
        DateFormat formatter = null;
        DateFormat formatter2;
        Date nowDate;
        Calendar calendar;
        // Parses in the device's default time zone and locale.
        formatter = new SimpleDateFormat(dateFormat);
        formatter2 = new SimpleDateFormat("MMM dd yyyy");

        try {
            nowDate = formatter.parse(strDate);
            calendar = Calendar.getInstance();
            calendar.setTime(nowDate);

            Calendar newDate = Calendar.getInstance();
            // "Yesterday" is only detected within the same calendar year. Dec 31 seen on Jan 1
            // falls through to the "MMM dd yyyy" format.
            if (newDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    newDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR))
                return "Today";
            else if (newDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    newDate.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR) == 1)
                return "Yesterday";
            else
                return formatter2.format(nowDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFormatTime(String strDate, String dateFormat){
        DateFormat formatter = null;
        DateFormat formatter2;
        Date nowDate;
        Calendar calendar;
        formatter = new SimpleDateFormat(dateFormat);
        // The input is read as GMT, and the result is shown in the device's local zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatter2 = new SimpleDateFormat("MMM dd, yyyy HH:mm");

        try {
            nowDate = formatter.parse(strDate);
            calendar = Calendar.getInstance();
            Log.d("Time zone", "=" + calendar.getTimeZone().getDisplayName());
            formatter2.setTimeZone(calendar.getTimeZone());
            return formatter2.format(nowDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getNowTime(){
        DateFormat formatter2;
        Date nowDate;
        Calendar calendar;
        // Same pattern as getFormatTime's output. saveResult stores this string as lastTestTime.
        formatter2 = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        try {
            calendar = Calendar.getInstance();
            Log.d("Time zone", "=" + calendar.getTimeZone().getDisplayName());
            nowDate = calendar.getTime();
            return formatter2.format(nowDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
