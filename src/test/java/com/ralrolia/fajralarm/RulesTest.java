/*
 * Checks the time rules without the UI: the fajr calculation, choosing today's or tomorrow's ring,
 * and Arabic-digit, twelve-hour and day-word formatting. Every test runs with the default time
 * zone set to Africa/Cairo, so each wall-clock time built by at() maps to one fixed instant. The
 * app's classes are instrumented, so SystemClock.setCurrentTimeMillis moves the clock that
 * Scheduler and Fmt read.
 */
package com.ralrolia.fajralarm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/** The app's own classes are instrumented so that their clock is SystemClock's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralrolia.fajralarm")
public class RulesTest {
    @Before
    public void inMinya() {
        // Setting the zone before each test keeps the expected instants and the zone Calendar uses
        // in agreement.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
    }

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based month; clear() zeroes seconds
     * and milliseconds, so at(2026, 6, 21, 4, 18) is exactly 04:18:00.000 on 21 June in the
     * default zone.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void fajrInMinyaOnKnownDate() {
        // 21 June 2026 is in summer time (UTC+3)
        Calendar june = Calendar.getInstance();
        june.setTimeInMillis(at(2026, 6, 21, 12, 0));
        // fajrMillis is given noon of that day and is expected to return that same day's fajr.
        assertEquals(at(2026, 6, 21, 4, 18), PrayerCalc.fajrMillis(june));
    }

    @Test
    public void nextFajrIsTodaysUntilItHasPassed() {
        assertEquals(at(2026, 12, 17, 5, 11), PrayerCalc.nextFajr(at(2026, 12, 17, 0, 0)));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(at(2026, 12, 18, 12, 0));
        // At exactly today's fajr the next one is already tomorrow's, because the ring time must
        // lie strictly after now.
        assertEquals(PrayerCalc.fajrMillis(tomorrow), PrayerCalc.nextFajr(at(2026, 12, 17, 5, 11)));
    }

    @Test
    public void fixedTimeIsTodayWhileAheadElseTomorrow() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.sp(app).edit().putBoolean("manual", true).putInt("hour", 5).putInt("minute", 30).apply();
        SystemClock.setCurrentTimeMillis(at(2026, 6, 21, 5, 29));
        // At 5:29 the fixed time of 5:30 is still ahead, so it is today; at 5:30 itself the <=
        // check in nextTrigger moves it to tomorrow.
        assertEquals(at(2026, 6, 21, 5, 30), Scheduler.nextTrigger(app));
        SystemClock.setCurrentTimeMillis(at(2026, 6, 21, 5, 30));
        assertEquals(at(2026, 6, 22, 5, 30), Scheduler.nextTrigger(app));
    }

    @Test
    public void arabicDigitsAndTwelveHourClock() {
        assertEquals("١٢:٠٥", Fmt.toAr("12:05"));
        assertEquals("١٢:٠٧ ص", Fmt.timeOf(at(2026, 6, 21, 0, 7)));
        assertEquals("١٢:٣٠ م", Fmt.timeOf(at(2026, 6, 21, 12, 30)));
        assertEquals("٥:٠٥ م", Fmt.timeOf(at(2026, 6, 21, 17, 5)));
    }

    @Test
    public void dayWordsAndDates() {
        SystemClock.setCurrentTimeMillis(at(2026, 12, 30, 10, 0));
        assertEquals("النهارده", Fmt.dayOf(at(2026, 12, 30, 23, 0)));
        assertEquals("بكرة", Fmt.dayOf(at(2026, 12, 31, 4, 0)));
        // The same day and month a year later is shown as a date, not as today, so the day word
        // depends on the year as well.
        assertEquals("يوم ٣٠/١٢", Fmt.dayOf(at(2027, 12, 30, 4, 0)));
        // 31 December to 1 January crosses the year: the date, not «بكرة»
        SystemClock.setCurrentTimeMillis(at(2026, 12, 31, 10, 0));
        assertEquals("يوم ١/١", Fmt.dayOf(at(2027, 1, 1, 4, 0)));
    }
}
