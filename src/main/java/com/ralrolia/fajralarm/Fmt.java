/*
 * Display formatting in Arabic: toAr swaps ASCII digits for Arabic-Indic ones, timeOf builds a
 * 12-hour clock string, and dayOf picks a relative day word or a day/month date, all in the
 * default time zone.
 */
package com.ralrolia.fajralarm;

import java.util.Calendar;

public final class Fmt {
    private Fmt() {}

    private static final char[] AR = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};

    public static String toAr(Object v) {
        String s = String.valueOf(v);
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Indexing by c - '0' maps '0'..'9' to 0..9; in "12:05" only the digits change and the
            // colon stays.
            b.append(c >= '0' && c <= '9' ? AR[c - '0'] : c);
        }
        return b.toString();
    }

    /** الوقت بصيغة 12 ساعة عربي: ٥:١٢ ص */
    public static String timeOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int h12 = h % 12;
        // Hours 0 and 12 give 0 here and display as 12: 00:07 becomes 12:07 ص, 12:30 becomes 12:30
        // م, and 17:05 becomes 5:05 م.
        if (h12 == 0) h12 = 12;
        String mins = (m < 10 ? "0" : "") + m;
        return toAr(h12) + ":" + toAr(mins) + " " + (h < 12 ? "ص" : "م");
    }

    /** النهارده أو بكرة لو في نفس السنة، وإلا التاريخ */
    public static String dayOf(long millis) {
        Calendar nowC = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        nowC.setTimeInMillis(System.currentTimeMillis());
        c.setTimeInMillis(millis);
        int nd = nowC.get(Calendar.DAY_OF_YEAR);
        int cd = c.get(Calendar.DAY_OF_YEAR);
        if (nowC.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
            if (nd == cd) return "النهارده";
            // The day-of-year comparison runs only within one year, so 31 December to 1 January is
            // not seen as tomorrow and falls through to the date form.
            if (cd == nd + 1) return "بكرة";
        }
        return "يوم " + toAr(c.get(Calendar.DAY_OF_MONTH)) + "/" + toAr(c.get(Calendar.MONTH) + 1);
    }
}
