package com.pelvolix.visioncheck.pdcheck.utils;

public class ResultUtils {
    // Rounds to a multiple of 0.5, working in hundredths.
    public static float roundResult (float value) {
        int result = Math.round(value * 100);
        // Example: 63.27 → 6327, remainder 27 → 63.5. A remainder of exactly 25 rounds down.
        int remainder = result % 50;
        if (remainder > 25)
            return (result + (50 - remainder))*0.01f;
        else
            return (result - remainder)*0.01f;
    }
}
