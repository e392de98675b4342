/*
 * Rings like an incoming call. On RING_START it goes to the foreground with a call notification
 * whose full-screen intent and tap open RingActivity for that ring_at, and loops the phone's
 * ringtone as an alarm sound. Stopping the service silences it and removes the notification.
 */
package com.ralrolia.fajralarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

public class RingService extends Service {
    private static final String CHANNEL = "ring";
    private static final int NOTIF_ID = 1;

    /**
     * Holds the looping player from the first RING_START until onDestroy; while it is set, a later
     * RING_START only refreshes the notification and starts no second sound.
     */
    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action returns without going to the foreground, and START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        if (!"com.ralrolia.fajralarm.RING_START".equals(intent.getAction())) return START_NOT_STICKY;
        // A missing extra falls back to the current time, so the notification then shows now.
        long ringAt = intent.getLongExtra("ring_at", System.currentTimeMillis());
        // Reusing NOTIF_ID replaces the earlier notification, so a repeat ring updates the time
        // shown.
        startForeground(NOTIF_ID, callNotification(ringAt));
        if (player == null) play();
        return START_NOT_STICKY;
    }

    private Notification callNotification(long ringAt) {
        Intent a = new Intent(this, RingActivity.class);
        a.putExtra("ring_at", ringAt);
        a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // ring_at extra, so RingActivity opens with the latest ring's time.
        PendingIntent open = PendingIntent.getActivity(this, 0, a,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "رنة الفجر",
                    NotificationManager.IMPORTANCE_HIGH);
            // The channel plays no sound of its own, so only the MediaPlayer's ringtone is heard.
            ch.setSound(null, null); // الصوت من الخدمة نفسها
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
            b = new Notification.Builder(this, CHANNEL);
        } else {
            // Before channels existed, maximum priority gives the high importance that the channel
            // sets on newer systems.
            b = new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
        }
        return b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.incoming))
                .setContentText(getString(R.string.app_name) + " · " + Fmt.timeOf(ringAt))
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .build();
    }

    private void play() {
        try {
            player = new MediaPlayer();
            // USAGE_ALARM plays on the alarm stream, so the ringtone follows alarm volume rather
            // than ringer volume.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            player.setLooping(true);
            // If any step throws, it is ignored: the notification stays up with no sound.
            player.prepare();
            player.start();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Passing true also removes the call notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
