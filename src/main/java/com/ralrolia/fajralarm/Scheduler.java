/*
 * Works out the next ring and keeps AlarmManager in step with Prefs. reschedule sets or cancels the
 * alarm for the next ring; scheduleRepeat queues a repeat under a request code of its own, so the
 * repeat and the next ring never replace each other. Both send AlarmReceiver the extra ring_at.
 */
package com.ralrolia.fajralarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class Scheduler {
    private Scheduler() {}

    private static final int NEXT = 0;
    private static final int REPEAT = 1;

    /** الرنة الجاية بعد دلوقتي، أو -1 لو مش عارفين نحسبها. */
    public static long nextTrigger(Context c) {
        long now = System.currentTimeMillis();
        if (!Prefs.manual(c)) return PrayerCalc.nextFajr(now);
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(now);
        t.set(Calendar.HOUR_OF_DAY, Prefs.hour(c));
        t.set(Calendar.MINUTE, Prefs.minute(c));
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        // الميعاد الثابت عدّى النهارده؟ يبقى بكرة
        if (t.getTimeInMillis() <= now) t.add(Calendar.DAY_OF_YEAR, 1);
        return t.getTimeInMillis();
    }

    public static void reschedule(Context c) {
        long next = Prefs.enabled(c) ? nextTrigger(c) : -1;
        if (next > 0) set(c, NEXT, next, next);
        else c.getSystemService(AlarmManager.class).cancel(pending(c, NEXT, 0));
    }

    public static void scheduleRepeat(Context c, long at, long ringAt) {
        set(c, REPEAT, at, ringAt);
    }

    public static boolean canExact(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    private static PendingIntent pending(Context c, int code, long ringAt) {
        Intent i = new Intent(c, AlarmReceiver.class).putExtra("ring_at", ringAt);
        return PendingIntent.getBroadcast(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void set(Context c, int code, long at, long ringAt) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent pi = pending(c, code, ringAt);
        // من غير إذن المنبه الدقيق بيرن متأخر شوية بس برضه بيصحّي الموبايل
        if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
}
