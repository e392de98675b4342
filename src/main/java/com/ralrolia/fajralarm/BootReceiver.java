/*
 * Calls Scheduler.reschedule for every broadcast it gets, without checking the action, and
 * swallows any exception from it.
 */
package com.ralrolia.fajralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // نجدوِل منبه الفجر الجاي من جديد
        try {
            Scheduler.reschedule(context);
        } catch (Exception ignored) {
        }
    }
}
