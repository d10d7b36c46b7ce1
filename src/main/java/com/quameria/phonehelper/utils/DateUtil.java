package com.quameria.phonehelper.utils;

import java.util.Calendar;
import java.util.List;

public class DateUtil {

    /**
     * Splits [startTime, endTime] (ms, both inclusive) into weeks that begin on Monday. The first
     * week begins at startTime and the last ends at endTime; begins and ends are filled pairwise.
     */
    public static void getIntervalTimeByWeek(long startTime, long endTime, List<Long> begins, List<Long> ends) {
        Calendar calendar = Calendar.getInstance();
        long begin = startTime;
        while (begin <= endTime) {
            calendar.setTimeInMillis(begin);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, 7 - daysFromMonday);
            long nextMonday = calendar.getTimeInMillis();
            begins.add(begin);
            ends.add(Math.min(nextMonday - 1, endTime));
            begin = nextMonday;
        }
    }
}
