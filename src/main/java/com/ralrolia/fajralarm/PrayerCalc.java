/*
 * Computes the fajr time for the fixed LAT/LON, with the sun FAJR_ANGLE degrees below the horizon.
 * julian turns a date into a Julian day, and sunPos gives the sun's declination and equation of
 * time. angleTime solves the hour-angle equation around the solar noon from midDay. fajrHours
 * returns a local decimal hour, fajrMillis fixes it on the reference day, and nextFajr scans
 * forward for the first time still ahead.
 */
package com.ralrolia.fajralarm;

import java.util.Calendar;

/**
 * حساب وقت الفجر الفلكي.
 *
 * الموقع: المنيا، مصر — LAT 28.1099, LON 30.7503
 * زاوية الفجر: 19.5° = الهيئة المصرية العامة للمساحة
 */
public final class PrayerCalc {
    private PrayerCalc() {}

    public static final double LAT = 28.1099;   // المنيا
    public static final double LON = 30.7503;
    private static final double FAJR_ANGLE = 19.5; // الهيئة المصرية العامة للمساحة

    private static final double D2R = Math.PI / 180.0;
    private static final double R2D = 180.0 / Math.PI;

    private static double dsin(double d) { return Math.sin(d * D2R); }
    private static double dcos(double d) { return Math.cos(d * D2R); }
    private static double dtan(double d) { return Math.tan(d * D2R); }
    private static double dasin(double x) { return R2D * Math.asin(x); }
    private static double dacos(double x) { return R2D * Math.acos(x); }
    private static double datan2(double y, double x) { return R2D * Math.atan2(y, x); }

    /**
     * Adding 360 (or 24) after % keeps negative inputs in range; for example -30 becomes 330.
     */
    private static double fixAngle(double a) { return (a % 360.0 + 360.0) % 360.0; }
    private static double fixHour(double h) { return (h % 24.0 + 24.0) % 24.0; }

    /** اليوم الجولياني لأي تاريخ ميلادي. */
    private static double julian(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year; for example
        // 2000-01-01 gives A=19, B=-13 and a result of 2451544.5.
        if (month <= 2) { year -= 1; month += 12; }
        double A = Math.floor(year / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + B - 1524.5;
    }

    /** [ميل الشمس، معادلة الوقت(ساعات)] في يوم جولياني d. */
    private static double[] sunPos(double d) {
        double D = d - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * D);
        double q = fixAngle(280.459 + 0.98564736 * D);
        double L = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
        double e = 23.439 - 0.00000036 * D;
        // Dividing degrees by 15 gives hours, so RA and EqT are both in hours.
        double RA = datan2(dcos(e) * dsin(L), dcos(L)) / 15.0;
        RA = fixHour(RA);
        double EqT = q / 15.0 - RA;       // معادلة الوقت بالساعات
        double decl = dasin(dsin(e) * dsin(L));
        return new double[]{decl, EqT};
    }

    /** وقت منتصف النهار الشمسي (ساعة محلية). */
    private static double midDay(double d, double hours) {
        double T = sunPos(d + hours / 24.0)[1];
        return fixHour(12.0 - T);
    }

    /** وقت الزاوية المطلوبة قبل/بعد الظهر. angle بالدرجات تحت الأفق. */
    private static double angleTime(double d, double angle, double hours, boolean beforeNoon) {
        double decl = sunPos(hours / 24.0 + d)[0];
        double noon = midDay(d, hours);
        // Cosine of the hour angle for a sun angle degrees below the horizon at latitude LAT;
        // outside -1..1 the sun never reaches that depth that day.
        double cosH = (-dsin(angle) - dsin(decl) * dsin(LAT)) / (dcos(decl) * dcos(LAT));
        if (cosH > 1 || cosH < -1) return Double.NaN; // لا يوجد وقت لهذه الزاوية
        double H = dacos(cosH) / 15.0;
        return noon + (beforeNoon ? -H : H);
    }

    /** وقت الفجر في يوم (calendar يحدد اليوم والمنطقة الزمنية). يُرجع ساعة عشرية محلية. */
    public static double fajrHours(Calendar c) {
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        double jd = julian(y, m, d) - LON / 360.0; // يوم جولياني محلي
        // The offset is taken at the calendar's own instant, so daylight saving for that day is
        // included.
        double tz = c.getTimeZone().getOffset(c.getTimeInMillis()) / 3600000.0;
        // beforeNoon=true subtracts the hour angle from noon, which gives the morning time.
        double t = angleTime(jd, FAJR_ANGLE, 0.20833333333333334, true);
        if (Double.isNaN(t)) return Double.NaN;
        // تصحيح بالمنطقة الزمنية وخط الطول
        double da = tz - LON / 15.0;
        return fixHour(t + da);
    }

    /** وقت الفجر ليوم معين كـ epoch millis (reference = أي وقت في ذلك اليوم). */
    public static long fajrMillis(Calendar reference) {
        double h = fajrHours(reference);
        if (Double.isNaN(h)) return -1;
        int hh = (int) Math.floor(h);
        // Minutes are rounded, so 4.9999 gives hh 4 and mm 60, which the next line turns into
        // 5:00.
        int mm = (int) Math.round((h - hh) * 60.0);
        if (mm == 60) { hh = (hh + 1) % 24; mm = 0; }
        // Working on a clone leaves the caller's reference Calendar unchanged.
        Calendar c = (Calendar) reference.clone();
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** الميعاد القادم (بعد now) كـ epoch millis. */
    public static long nextFajr(long nowMillis) {
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(nowMillis);
        // Checks today, tomorrow and the day after; at 06:00 with today's fajr at 04:10 the loop
        // returns tomorrow's time, and it returns -1 only if all three fail.
        for (int i = 0; i < 3; i++) {
            Calendar day = (Calendar) base.clone();
            day.add(Calendar.DAY_OF_YEAR, i);
            long t = fajrMillis(day);
            if (t > nowMillis) return t;
        }
        return -1;
    }
}
