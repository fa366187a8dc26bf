/*
 * Static helpers for the anti module: they map a popup type code, pick the countdown moment that a
 * remaining time falls into, and build the key for today.
 */
package cn.m4399.operate.control.anti;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class AntiUtils {

    /**
     * The mapping is 3 to 1, 0 or 4 to 3, and everything else, including 1, 2 and unknown codes,
     * to 2.
     */
    static int toPopType(int type) {
        switch (type) {
            case 3:
                return 1;
            case 4:
            case 0:
                return 3;
            case 1:
            case 2:
            default:
                return 2;
        }
    }

    /**
     * Returns 0 once time has run out. Otherwise it returns the first moment whose window (moment
     * - 5, moment] holds timeRemain, or -1 if none does. For example, 58 with moments [60, 30]
     * gives 60, and 50 gives -1.
     */
    static int findMoment(int timeRemain, List<Integer> moments) {
        if (timeRemain <= 0) return 0;

        for (int moment : moments) {
            if (timeRemain > moment - 5 && timeRemain <= moment) {
                return moment;
            }
        }
        return -1;
    }

    /**
     * The key is the current local date as year_month_day with underscores, so it changes at
     * midnight.
     */
    static String todayKey() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA);
        return dateFormat.format(new Date());
    }
}
