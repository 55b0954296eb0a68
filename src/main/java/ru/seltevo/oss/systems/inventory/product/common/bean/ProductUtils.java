/*
 * Clamps a moment to the day bounds of a date, using a caller-supplied Calendar as scratch space,
 * so that calendar's time is overwritten on each call.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class ProductUtils {

    /**
     * Returns the later of timeFrom and dateFrom with its time of day cleared, or the other
     * argument when one is null. For example, dateFrom at 15:30 and timeFrom at 10:00 on the same
     * day give 10:00.
     */
    public static Date timeFrom(Date timeFrom, Date dateFrom, Calendar utilCalendar) {
        if (timeFrom == null) {
            return dateFrom;
        }

        if (dateFrom == null) {
            return timeFrom;
        }

        utilCalendar.setTime(dateFrom);
        TimeUtils.clear_HOUR_MIN_MIL_SEC(utilCalendar);

        dateFrom = utilCalendar.getTime();

        if (timeFrom.before(dateFrom)) {
            return dateFrom;
        } else {
            return timeFrom;
        }
    }

    /**
     * Mirrors timeFrom: dateTo is cleared, moved forward one day and back one millisecond to reach
     * the last millisecond of its day, and the earlier of that and timeTo is returned.
     */
    public static Date timeTo(Date timeTo, Date dateTo, Calendar utilCalendar) {
        if (timeTo == null) {
            return dateTo;
        }

        if (dateTo == null) {
            return timeTo;
        }

        utilCalendar.setTime(dateTo);
        TimeUtils.clear_HOUR_MIN_MIL_SEC(utilCalendar);
        utilCalendar.add(Calendar.DATE, 1);
        utilCalendar.add(Calendar.MILLISECOND, -1);

        dateTo = utilCalendar.getTime();

        if (timeTo.after(dateTo)) {
            return dateTo;
        } else {
            return timeTo;
        }
    }
}
