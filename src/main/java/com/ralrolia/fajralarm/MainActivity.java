/*
 * Settings screen for the alarm. It shows the stored on/off state and mode, writes each change
 * straight to Prefs, asks Scheduler to reschedule and then redraws. It can also ring at once for a
 * test and open the related system settings screens. refresh is the single place where the status
 * text and time button are rebuilt.
 */
package com.ralrolia.fajralarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

public class MainActivity extends Activity {

    private Switch swEnabled;
    private RadioGroup rgMode;
    private RadioButton rbFajr, rbManual;
    private Button btnTime;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        swEnabled = findViewById(R.id.swEnabled);
        rgMode = findViewById(R.id.rgMode);
        rbFajr = findViewById(R.id.rbFajr);
        rbManual = findViewById(R.id.rbManual);
        btnTime = findViewById(R.id.btnTime);
        tvStatus = findViewById(R.id.tvStatus);

        // حالة ابتدائية
        swEnabled.setChecked(Prefs.enabled(this));
        (Prefs.manual(this) ? rbManual : rbFajr).setChecked(true);

        // Listeners are attached only after the initial setChecked calls, so restoring saved state
        // does not write prefs or reschedule.
        swEnabled.setOnCheckedChangeListener((b, on) -> {
            // The pref is written before Scheduler.reschedule so that the reschedule reads the new
            // value; apply updates the in-memory preferences at once and writes to disk later.
            Prefs.sp(this).edit().putBoolean("enabled", on).apply();
            Scheduler.reschedule(this);
            refresh();
        });

        rgMode.setOnCheckedChangeListener((g, id) -> {
            // Mode is stored as a boolean that is true only when the manual button is the checked
            // id; anything else means astronomical fajr.
            Prefs.sp(this).edit().putBoolean("manual", id == R.id.rbManual).apply();
            Scheduler.reschedule(this);
            refresh();
        });

        btnTime.setOnClickListener(v -> pickTime());

        // زرار الصلاحيات: يفتح شاشات إعدادات الصلاحيات
        findViewById(R.id.btnPerms).setOnClickListener(v -> openPermissions());

        // جرّب المنبه: يدق رنة فورية عشان تسمعها وتتأكدي إنها شغالة
        findViewById(R.id.btnTest).setOnClickListener(v -> testRing());

        // زرار حفظ: يأكد الإعدادات ويعيد الجدولة
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Save writes nothing itself, because every control already stored its value, so this
            // only reschedules and redraws.
            Scheduler.reschedule(this);
            refresh();
        });

        // Startup reschedules even when nothing changed, so each launch passes the current prefs
        // to Scheduler.
        askPermissions();
        Scheduler.reschedule(this);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume because permission and battery states can change while the user
        // is in system settings.
        refresh();
    }

    private void pickTime() {
        TimePickerDialog d = new TimePickerDialog(this, (view, hour, minute) -> {
            // Picking a time stores the hour and minute and switches to manual mode in one edit.
            Prefs.sp(this).edit().putInt("hour", hour).putInt("minute", minute)
                    .putBoolean("manual", true).apply();
            // If the manual button was not already checked, this also fires the group listener,
            // which writes manual again and reschedules a second time.
            rbManual.setChecked(true);
            Scheduler.reschedule(this);
            refresh();
        }, Prefs.hour(this), Prefs.minute(this), true); // true = ٢٤ ساعة
        d.show();
    }

    /** تجربة: تدق الرنة دلوقتي فوراً بدون انتظار الميعاد */
    private void testRing() {
        // The test skips AlarmReceiver's enabled and answered_at checks and schedules no repeat;
        // the service and RingActivity get the same ring_at, so both refer to one ring.
        long now = System.currentTimeMillis();
        Intent svc = new Intent(this, RingService.class);
        svc.setAction("com.ralrolia.fajralarm.RING_START");
        svc.putExtra("ring_at", now);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);

        Intent a = new Intent(this, RingActivity.class);
        a.putExtra("ring_at", now);
        startActivity(a);
    }

    private void openPermissions() {
        // إذن تنبيه منبه دقيق (Android 12+)
        try {
            // Each screen is launched inside its own try, so a device that lacks one settings
            // action still gets the rest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Exception ignored) {}
        // إعدادات الإشعارات
        try {
            Intent n = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            n.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(n);
        } catch (Exception ignored) {}
        // شاشة المكالمة كاملة (شغّال كالجرس) — Android 14+
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Exception ignored) {}
        // استثناء تحسين البطارية
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    private void askPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 21);
                }
            }
            // This dialog appears on every onCreate while exact alarms are not allowed; choosing
            // later just dismisses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Scheduler.canExact(this)) {
                new AlertDialog.Builder(this)
                        .setTitle("صلاحية المنبه")
                        .setMessage("عشان المنبه يرن في معاده والموبايل مقفول، لازم تسمح بالمنبهات والتذكيرات الدقيقة.")
                        .setPositiveButton("افتح الإعدادات", (d, w) -> {
                            try {
                                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        Uri.parse("package:" + getPackageName())));
                            } catch (Exception ignored) {}
                        })
                        .setNegativeButton("بعدين", null)
                        .show();
            }
        } catch (Exception ignored) {
        }
    }

    private void refresh() {
        boolean on = Prefs.enabled(this);
        // Disabled uses -1; the check below treats any result not above zero as no upcoming ring,
        // which shows the cannot-compute line when the alarm is enabled.
        long next = on ? Scheduler.nextTrigger(this) : -1;

        StringBuilder sb = new StringBuilder();
        sb.append(on ? "المنبه شغال" : "المنبه مقفول").append("\n");
        if (next > 0) {
            sb.append("الرنة الجاية: ").append(Fmt.dayOf(next)).append(" · ").append(Fmt.timeOf(next))
                    .append("\n");
            sb.append(Prefs.manual(this) ? "ميعاد ثابت كل يوم" : "فجر المنيا (الهيئة المصرية ١٩٫٥°)");
        } else if (on) {
            sb.append("مش قادر أحسب الميعاد");
        }

        // حالة الصلاحيات
        boolean exact = Scheduler.canExact(this);
        // Before API 33 notifications need no runtime grant, so notif starts true.
        boolean notif = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notif = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean notifEnabled;
        // If the manager is null or API 24 is not available, only the runtime grant is counted.
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notifEnabled = notif && nm.areNotificationsEnabled();
        } else {
            notifEnabled = notif;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        boolean batteryFree = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());

        sb.append("\n").append(exact ? "✓" : "✗").append(" المنبه الدقيق");
        sb.append("   ").append(notifEnabled ? "✓" : "✗").append(" التنبيهات");
        sb.append("   ").append(batteryFree ? "✓" : "✗").append(" استثناء البطارية");

        tvStatus.setText(sb.toString());
        // In manual mode the button shows the stored time; otherwise it shows a fixed label.
        btnTime.setText(Prefs.manual(this)
                ? "الميعاد الثابت: " + Fmt.timeOf(fixedTimeMillis())
                : "الميعاد الثابت (لو اخترته)");
    }

    private long fixedTimeMillis() {
        // Only the hour and minute of this value are used for display, so today's date and the
        // unset milliseconds don't matter.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Prefs.hour(this));
        c.set(Calendar.MINUTE, Prefs.minute(this));
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }
}
