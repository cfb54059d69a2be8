/*
 * Turns timestamp strings into display text. getFormatDate gives a relative day label or a short
 * date, getFormatTime reinterprets a GMT timestamp in the device's zone, and getNowTime formats
 * the current moment in the same "MMM dd, yyyy HH:mm" style. Each call builds fresh formatters and
 * returns an empty string on failure instead of throwing.
 */
package com.pelvolix.visioncheck.pdcheck.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static String getFormatDate(String strDate){
        return getFormatDate(strDate, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getFormatDate(String strDate, String dateFormat){
        // This parses in the device's default time zone, unlike getFormatTime, which parses as
        // GMT.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        DateFormat displayFormat = new SimpleDateFormat("MMM dd yyyy");

        try {
            Date date = formatter.parse(strDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar today = Calendar.getInstance();
            // Days are compared by year and day-of-year. A timestamp from the last day of the
            // previous year is therefore not labelled Yesterday, and future days fall through to
            // the plain date.
            if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR))
                return "Today";
            else if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR) == 1)
                return "Yesterday";
            else
                return displayFormat.format(date);
        } catch (Exception e) {
            // A string that fails to parse against the pattern is logged and yields "".
            e.printStackTrace();
            return "";
        }
    }

    public static String getFormatTime(String strDate, String dateFormat){
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        // The input is read as GMT. For example, 14:00 in the string shows as 16:00 on a device
        // two hours ahead of GMT.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        DateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");

        try {
            Date date = formatter.parse(strDate);
            Calendar calendar = Calendar.getInstance();
            Log.d("Time zone", "=" + calendar.getTimeZone().getDisplayName());
            // Calendar.getInstance() carries the default zone, so this sets the output zone to the
            // device's zone explicitly.
            displayFormat.setTimeZone(calendar.getTimeZone());
            return displayFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getNowTime(){
        // The pattern matches getFormatTime's output and uses local time; DataManager stores this
        // string as the last test time.
        DateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        try {
            Calendar calendar = Calendar.getInstance();
            Log.d("Time zone", "=" + calendar.getTimeZone().getDisplayName());
            Date nowDate = calendar.getTime();
            return displayFormat.format(nowDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
