/*
 * Validation checks for form input, each returning false for null or empty text.
 */
package com.pelvolix.visioncheck.pdcheck.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class InputTextUtils {

    public static boolean isValidateEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // matches() requires the whole string, not just a part of it, to fit Android's email
        // pattern.
        return emailPattern.matcher(email).matches();
    }

    public static boolean isValidatePW(String password){
        if(TextUtils.isEmpty(password))
            return false;
        else
            return password.length() >= 6;
    }

    public static boolean isValidYear(String year) {
        if (TextUtils.isEmpty(year))
            return false;
        try {
            int i = Integer.valueOf(year);
            // Years from 1920 through 1998 inclusive pass. "1999" fails, and non-numeric text such
            // as "19a0" throws inside valueOf and also returns false.
            if (i > 1998 || i < 1920)
                return false;
        }
        catch (Exception ex){
            return false;
        }

        return true;
    }
}
