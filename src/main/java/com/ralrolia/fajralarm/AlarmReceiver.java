/*
 * Turns an alarm broadcast into a ring. It reads the scheduled ring time and stops if the alarm is
 * off or this same ring was already answered. Otherwise it starts RingService, queues a repeat a
 * minute later and asks Scheduler to reschedule.
 */
package com.ralrolia.fajralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * هايج لما الساعة تدق الميعاد — بيبدأ الخدمة اللي بترن موبايل الإجابه.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        long ringAt = intent.getLongExtra("ring_at", 0);
        // A missing or zero extra is treated as a ring for the current moment.
        if (ringAt == 0) ringAt = System.currentTimeMillis();

        // لو المنبه مقفول دلوقتي ما نرنش (للأمان)
        if (!Prefs.enabled(context)) return;

        // الست ردت على المكالمة دي قبل كده — أوقف التكرار خالص
        if (Prefs.sp(context).getLong("answered_at", -1) == ringAt) {
            return;
        }

        Intent svc = new Intent(context, RingService.class);
        svc.setAction("com.ralrolia.fajralarm.RING_START");
        // The original ringAt, not the current time, is passed on to every repeat, so the
        // answered_at check can match all of them.
        svc.putExtra("ring_at", ringAt);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception ignored) {
        }

        // حطّ رنة جايه بعد 60ث لو الست ما ردتش
        Scheduler.scheduleRepeat(context, System.currentTimeMillis() + 60_000L, ringAt);
        // وجدوِل الميعاد الجاي
        Scheduler.reschedule(context);
    }
}
