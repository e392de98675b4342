/*
 * Tests the ring path end to end in Robolectric: a fired alarm reaches AlarmReceiver, which starts
 * RingService with RING_START and ring_at, and the service shows a call notification and loops the
 * ringtone. RingActivity's buttons then stop it, and the repeat a minute later either rings again
 * or stays silent. The helpers are meant to be chained as fire, then startedRing, then
 * assertRinging. The state they share is the application's shadow AlarmManager, its started and
 * stopped services, and Prefs.
 */
package com.ralrolia.fajralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the tests read the alarms Scheduler has set and fire them without waiting
     * for their time.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void phoneHasRingtone() {
        // Registers the default ringtone URI with ShadowMediaPlayer so that RingService.play can
        // prepare and start it; 30_000 is the clip's duration in milliseconds and 0 its
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
    }

    private static long ringAtOf(ScheduledAlarm alarm) {
        // Reads the ring_at extra that Scheduler put on the alarm's broadcast intent; 0 means the
        // extra was absent.
        return shadowOf(alarm.operation).getSavedIntent().getLongExtra("ring_at", 0);
    }

    /** Fires a scheduled alarm as AlarmManager would, and returns its ring_at. */
    private long fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the broadcast be delivered, so AlarmReceiver has run before
        // the caller checks for services and alarms.
        ShadowLooper.idleMainLooper();
        return ringAtOf(alarm);
    }

    /** Runs the RingService that the app last started, as the system would. */
    private ServiceController<RingService> startedRing(long ringAt) {
        // This consumes the started-service intent, so the next call sees the following start, or
        // null when nothing else was started.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("com.ralrolia.fajralarm.RING_START", i.getAction());
        assertEquals(ringAt, i.getLongExtra("ring_at", 0));
        // Flags 0 and start id 1 stand for the system's first delivery of this start, and they
        // drive onStartCommand as it would.
        return Robolectric.buildService(RingService.class, i).create().startCommand(0, 1);
    }

    /** Checks that the service rings and returns the intent its full-screen notification opens. */
    private static Intent assertRinging(RingService s, long ringAt) {
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, n.category);
        // The saved intent is what the full-screen notification would launch, so its class and
        // ring_at show which screen opens and for which ring.
        Intent call = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(RingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ringAt, call.getLongExtra("ring_at", 0));
        assertTrue(s.player.isPlaying());
        assertTrue(s.player.isLooping());
        return call;
    }

    @Test
    public void testButtonRingsAtOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnTest).performClick();
        // The test button is expected to open the ring screen directly, besides starting the
        // service, and that intent carries the ring_at the test compares against.
        Intent opened = shadowOf(main).getNextStartedActivity();
        long ringAt = opened.getLongExtra("ring_at", 0);
        assertRinging(startedRing(ringAt).get(), ringAt);
        RingActivity screen = Robolectric.buildActivity(RingActivity.class, opened).setup().get();
        assertEquals(Fmt.timeOf(ringAt), ((TextView) screen.findViewById(R.id.tvWhen)).getText().toString());
    }

    @Test
    public void firedAlarmRingsQueuesRepeatAndSetsNextRing() {
        // With the default prefs this sets one alarm, for the next fajr, under the NEXT request
        // code.
        Scheduler.reschedule(app);
        long before = System.currentTimeMillis();
        long ringAt = fire(alarms.peekNextScheduledAlarm());
        assertRinging(startedRing(ringAt).get(), ringAt);
        // After firing, the earliest alarm should be the repeat for the same ring_at, not the
        // following day's ring.
        ScheduledAlarm repeat = alarms.peekNextScheduledAlarm();
        assertEquals(ringAt, ringAtOf(repeat));
        // The repeat is set from the clock at firing time, so it must fall between one minute
        // after the test began and one minute after now.
        assertTrue(repeat.triggerAtTime >= before + 60_000L
                && repeat.triggerAtTime <= System.currentTimeMillis() + 60_000L);
        // Two alarms remain, the repeat and the next ring, because they use different request
        // codes and so neither replaces the other.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void offOrAnsweredAlarmDoesNotRing() {
        long ringAt = System.currentTimeMillis();
        Intent fired = new Intent(app, AlarmReceiver.class).putExtra("ring_at", ringAt);
        // The first broadcast arrives while the alarm is switched off, and the second arrives with
        // answered_at equal to its ring_at.
        Prefs.sp(app).edit().putBoolean("enabled", false).apply();
        app.sendBroadcast(fired);
        Prefs.sp(app).edit().putBoolean("enabled", true).putLong("answered_at", ringAt).apply();
        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        // Neither broadcast may start RingService or set any alarm, neither a repeat nor a next
        // ring.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private long answerOrDecline(int button) {
        Scheduler.reschedule(app);
        long ringAt = fire(alarms.peekNextScheduledAlarm());
        ServiceController<RingService> ring = startedRing(ringAt);
        Intent call = assertRinging(ring.get(), ringAt);
        RingActivity screen = Robolectric.buildActivity(RingActivity.class, call).setup().get();
        screen.findViewById(button).performClick();
        // Both buttons must stop the service and close the screen, so that part is checked once
        // here for answer and decline alike.
        assertTrue(screen.isFinishing());
        assertEquals(RingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService only records the stop in Robolectric, so the controller destroys the service
        // here to run onDestroy as the system would.
        RingService s = ring.destroy().get();
        assertNull(s.player);
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved());
        // The peeked alarm is the repeat, since the next ring lies later than one minute from now.
        fire(alarms.peekNextScheduledAlarm()); // the repeat a minute later
        return ringAt;
    }

    @Test
    public void answerStopsRingAndItsRepeats() {
        long ringAt = answerOrDecline(R.id.btnAnswer);
        assertEquals(ringAt, Prefs.sp(app).getLong("answered_at", -1));
        // The repeat found answered_at equal to its ring_at and started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void declineStopsRingButRepeatRingsAgain() {
        long ringAt = answerOrDecline(R.id.btnDecline);
        // -1 is the default, so decline must not have written answered_at.
        assertEquals(-1, Prefs.sp(app).getLong("answered_at", -1));
        // startedRing itself asserts that the repeat started RING_START with the same ring_at.
        startedRing(ringAt);
    }

    @Test
    public void bootSetsAlarmAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // On boot the alarm is set again from the stored prefs, which by default mean fajr mode
        // and switched on.
        assertEquals(PrayerCalc.nextFajr(System.currentTimeMillis()),
                alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
