/*
 * Tests the settings screen, MainActivity, through its views, Prefs and the shadow AlarmManager.
 * open() builds and resumes the activity, which sets the next alarm from Prefs; the helpers then
 * read the status text, the time button and the one scheduled alarm. Unless a test changes them,
 * the prefs mean the alarm is on and in fajr mode, and no exact-alarm or notification permission
 * has been granted. Each test changes one setting through the UI and checks that Prefs, the alarm
 * and the text agree.
 */
package com.ralrolia.fajralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
    }

    private String timeButton(MainActivity a) {
        return ((TextView) a.findViewById(R.id.btnTime)).getText().toString();
    }

    /** The one alarm for the next ring, or null when none is set. */
    private ScheduledAlarm nextRing() {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // peekNextScheduledAlarm is only called when some alarm exists, so an empty schedule gives
        // null, as after switching the alarm off.
        return am.getScheduledAlarms().isEmpty() ? null : am.peekNextScheduledAlarm();
    }

    private static void assertRingsAt(ScheduledAlarm alarm, int hour, int minute) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.triggerAtTime);
        // Compares hour and minute as unpadded text, so 6:30 must read "6:30" and 7:15 must read
        // "7:15".
        assertEquals(hour + ":" + minute, c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
        // The alarm must lie strictly in the future and at most 86_400_000 ms, one day, ahead,
        // which covers both the today and tomorrow cases of a fixed time.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 86_400_000L);
    }

    @Test
    public void opensWithAlarmOnAndNextFajrRing() {
        MainActivity a = open();
        ScheduledAlarm alarm = nextRing();
        // Just opening the screen must have set the next fajr alarm.
        assertEquals(PrayerCalc.nextFajr(System.currentTimeMillis()), alarm.triggerAtTime);
        assertEquals("المنبه شغال\nالرنة الجاية: " + Fmt.dayOf(alarm.triggerAtTime) + " · "
                + Fmt.timeOf(alarm.triggerAtTime) + "\nفجر المنيا (الهيئة المصرية ١٩٫٥°)\n"
                + "✗ المنبه الدقيق   ✗ التنبيهات   ✗ استثناء البطارية", status(a));
        assertEquals("الميعاد الثابت (لو اخترته)", timeButton(a));
        // without the exact-alarm grant the alarm is inexact but still wakes the phone
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // WINDOW_HEURISTIC marks an alarm set without an exact window, the branch Scheduler takes
        // when exact alarms are not allowed.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
    }

    @Test
    public void fixedTimeModeShowsAndSetsStoredTime() {
        Prefs.sp(app).edit().putBoolean("manual", true).putInt("hour", 6).putInt("minute", 30).apply();
        MainActivity a = open();
        assertRingsAt(nextRing(), 6, 30);
        assertTrue(status(a).contains("ميعاد ثابت كل يوم"));
        assertEquals("الميعاد الثابت: ٦:٣٠ ص", timeButton(a));
    }

    @Test
    public void asksForPermissionsAndOpensTheirSettings() {
        MainActivity a = open();
        // The notification permission is the first one the screen asks for on opening.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the system's permission prompt so that the next started activity is the one the
        // dialog opens.
        shadowOf(a).getNextStartedActivity(); // the system's permission prompt
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("صلاحية المنبه", shadowOf(d).getTitle().toString());
        // The dialog's positive button opens the exact-alarm settings for this app's package.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent exact = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:com.ralrolia.fajralarm", exact.getDataString());

        // The button opens four settings screens; getNextStartedActivity returns the most recent
        // first, so the array lists them from last to first.
        a.findViewById(R.id.btnPerms).performClick();
        String[] lastFirst = {Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM};
        for (String action : lastFirst) {
            assertEquals(action, shadowOf(a).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void grantedPermissionsShowTicksAndRingExactly() {
        // With both permissions granted no dialog may appear, and the alarm is set with an exact
        // window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = open();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(status(a).endsWith("✓ المنبه الدقيق   ✓ التنبيهات   ✗ استثناء البطارية"));
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, nextRing().getWindowLengthMs());
    }

    @Test
    public void switchTurnsAlarmOffAndOn() {
        MainActivity a = open();
        TextView sw = a.findViewById(R.id.swEnabled);
        // Each click toggles the switch, so one click turns the alarm off and a second turns it
        // back on.
        sw.performClick();
        assertFalse(Prefs.enabled(app));
        // Switching off must cancel the alarm, not only change the status text.
        assertNull(nextRing());
        assertEquals("المنبه مقفول", status(a).split("\n")[0]);
        sw.performClick();
        assertEquals(PrayerCalc.nextFajr(System.currentTimeMillis()), nextRing().triggerAtTime);
        assertEquals("المنبه شغال", status(a).split("\n")[0]);
    }

    @Test
    public void modeButtonsMoveAlarmBetweenFajrAndFixedTime() {
        Prefs.sp(app).edit().putInt("hour", 7).putInt("minute", 15).apply();
        MainActivity a = open();
        // Choosing fixed-time mode sets manual and reschedules at the stored 7:15; choosing fajr
        // moves the alarm back to the next fajr.
        a.findViewById(R.id.rbManual).performClick();
        assertTrue(Prefs.manual(app));
        assertRingsAt(nextRing(), 7, 15);
        a.findViewById(R.id.rbFajr).performClick();
        assertFalse(Prefs.manual(app));
        assertEquals(PrayerCalc.nextFajr(System.currentTimeMillis()), nextRing().triggerAtTime);
    }

    @Test
    public void pickingTimeStoresItAndSetsFixedAlarm() {
        MainActivity a = open();
        a.findViewById(R.id.btnTime).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button stores 4:45, switches to fixed-time
        // mode and checks its radio button.
        d.updateTime(4, 45);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(4, Prefs.hour(app));
        assertEquals(45, Prefs.minute(app));
        assertTrue(Prefs.manual(app));
        assertTrue(((RadioButton) a.findViewById(R.id.rbManual)).isChecked());
        assertRingsAt(nextRing(), 4, 45);
        assertEquals("الميعاد الثابت: ٤:٤٥ ص", timeButton(a));
    }

    @Test
    public void saveSetsAlarmAgainFromStoredPrefs() {
        MainActivity a = open();
        // The prefs change after the screen is open, so the alarm follows them only once the save
        // button sets it again from Prefs.
        Prefs.sp(app).edit().putBoolean("manual", true).putInt("hour", 5).putInt("minute", 50).apply();
        a.findViewById(R.id.btnSave).performClick();
        assertRingsAt(nextRing(), 5, 50);
    }
}
