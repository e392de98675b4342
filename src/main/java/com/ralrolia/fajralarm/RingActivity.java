/*
 * The incoming-call screen, shown over the lock screen. Answer stores answered_at = ring_at, which
 * ends AlarmReceiver's repeats; decline only silences this ring, so the repeat a minute later still
 * comes. Both stop RingService and close.
 */
package com.ralrolia.fajralarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

public class RingActivity extends Activity {
    private long ringAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_ring);

        ringAt = getIntent().getLongExtra("ring_at", System.currentTimeMillis());
        ((TextView) findViewById(R.id.tvWhen)).setText(Fmt.timeOf(ringAt));

        // ردّت: نسجّل الرنة دي عشان التكرار يقف
        findViewById(R.id.btnAnswer).setOnClickListener(v -> {
            Prefs.sp(this).edit().putLong("answered_at", ringAt).apply();
            stopRing();
        });
        // رفضت: الرنة تسكت بس التكرار بعد دقيقة يفضل
        findViewById(R.id.btnDecline).setOnClickListener(v -> stopRing());
    }

    private void stopRing() {
        stopService(new Intent(this, RingService.class));
        finish();
    }
}
