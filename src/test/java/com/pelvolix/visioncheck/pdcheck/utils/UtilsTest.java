/*
 * Robolectric tests of the date, input and rounding helpers, each checked with fixed inputs
 * against exact expected output.
 */
package com.pelvolix.visioncheck.pdcheck.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static String format(Calendar calendar) {
        // This is the same pattern that getFormatDate is given in the literal cases below.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    @Test
    public void formatDateNamesTodayYesterdayAndOtherDays() {
        Calendar now = Calendar.getInstance();
        assertEquals("Today", DateUtils.getFormatDate(format(now)));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // On 1 January, yesterday falls in the previous year, so the Yesterday check is skipped
        // that day.
        if (yesterday.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            assertEquals("Yesterday", DateUtils.getFormatDate(format(yesterday)));
        }

        assertEquals("Mar 05 2001", DateUtils.getFormatDate("2001-03-05 10:00:00"));
        // Text that cannot be parsed gives an empty string rather than an exception.
        assertEquals("", DateUtils.getFormatDate("not a date"));
    }

    @Test
    public void formatTimeShowsGmtInLocalTime() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is pinned to GMT+2 so the expected text is fixed: 10:30 GMT shows as
        // 12:30. The finally block restores the zone so later tests see the usual one.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            assertEquals("Jan 02, 2020 12:30",
                    DateUtils.getFormatTime("2020-01-02 10:30:00", "yyyy-MM-dd HH:mm:ss"));
            // A string that does not match the pattern gives "".
            assertEquals("", DateUtils.getFormatTime("10:30", "yyyy-MM-dd HH:mm:ss"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void inputChecks() {
        assertTrue(InputTextUtils.isValidateEmail("ann@example.com"));
        assertFalse(InputTextUtils.isValidateEmail("ann.example.com"));
        assertFalse(InputTextUtils.isValidateEmail(""));

        assertTrue(InputTextUtils.isValidatePW("123456"));
        assertFalse(InputTextUtils.isValidatePW("12345"));
        assertFalse(InputTextUtils.isValidatePW(null));

        // Years from 1920 through 1998 pass; the neighbours 1919 and 1999, empty text and
        // non-digits fail.
        assertTrue(InputTextUtils.isValidYear("1920"));
        assertTrue(InputTextUtils.isValidYear("1998"));
        assertFalse(InputTextUtils.isValidYear("1919"));
        assertFalse(InputTextUtils.isValidYear("1999"));
        assertFalse(InputTextUtils.isValidYear(""));
        assertFalse(InputTextUtils.isValidYear("19x0"));
    }

    @Test
    public void roundResultToHalf() {
        assertEquals(63.0f, ResultUtils.roundResult(63.24f), 0.001f);
        // Ties round down: 63.25 gives 63.0, while 63.26 gives 63.5 and 63.80 gives 64.0.
        assertEquals(63.0f, ResultUtils.roundResult(63.25f), 0.001f);
        assertEquals(63.5f, ResultUtils.roundResult(63.26f), 0.001f);
        assertEquals(64.0f, ResultUtils.roundResult(63.80f), 0.001f);
    }
}
