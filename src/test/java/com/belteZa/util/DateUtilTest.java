package com.belteZa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {
    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    @Test
    public void parsesAndFormatsTheAppsDateTexts() throws Exception {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 3, 8, 7, 9);
        Timestamp t = new Timestamp(c.getTimeInMillis());
        assertEquals("2024-03-03 08:07:09", DateUtil.formatTimestampToStr(t));
        assertEquals("2024-03-03 08:07", DateUtil.formatTimestampToStr1(t));
        assertEquals("08:07", DateUtil.formatTimestampToStr2(t));
        assertEquals("2024-03-03", DateUtil.formatDateToStr(t));
        assertEquals("2024-03-03 08:07", DateUtil.formatDateToStr2(t));

        assertEquals(c.getTimeInMillis(), DateUtil.getDateLongByStr("2024-03-03 08:07:09"));
        assertEquals("2024-03-03", DateUtil.formatDateToStr(DateUtil.getDateByStr("2024-03-03")));
        assertEquals("2024-03-03", DateUtil.formatDateToStr(DateUtil.getDateByStr2("2024-03-03")));
        assertEquals("2024-03-03 08:07", DateUtil.formatDateToStr2(DateUtil.getDateByStr3("2024-03-03 08:07")));
        // 2024-03-03 is a Sunday: Sunday is 1, Saturday 7
        assertEquals(1, DateUtil.dayForWeek(DateUtil.getDateByStr("2024-03-03")));
        assertEquals(7, DateUtil.dayForWeek(DateUtil.getDateByStr("2024-03-09")));
        // seconds from the first time to the second
        assertEquals(90, DateUtil.getTimediff("2024-03-03 08:00:00", "2024-03-03 08:01:30"));
        assertEquals(-90, DateUtil.getTimediff("2024-03-03 08:01:30", "2024-03-03 08:00:00"));

        try {
            DateUtil.getDateByStr("");
            fail("empty date text must not parse");
        } catch (ParseException expected) {
        }
        try {
            DateUtil.getDateLongByStr("2024-03-03");
            fail("a date without time is not a server time");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void relativeTimeText() throws Exception {
        long now = System.currentTimeMillis();
        String pattern = "yyyy-MM-dd HH:mm:ss";
        assertEquals("刚刚", DateUtil.getTimeFormatText(format(pattern, now - 10 * 1000L)));
        // a server clock ahead of the phone
        assertEquals("刚刚", DateUtil.getTimeFormatText(format(pattern, now + 5 * 60 * 1000L)));
        assertEquals("5分钟前", DateUtil.getTimeFormatText(format(pattern, now - 5 * 60 * 1000L)));
        assertEquals("59分钟前", DateUtil.getTimeFormatText(format(pattern, now - 59 * 60 * 1000L)));
        assertEquals("3小时前", DateUtil.getTimeFormatText(format(pattern, now - 3 * 3600 * 1000L)));
        long twoDaysAgo = now - 2 * 24 * 3600 * 1000L;
        assertEquals(format("yyyy-MM-dd HH:mm", twoDaysAgo), DateUtil.getTimeFormatText(format(pattern, twoDaysAgo)));
        try {
            DateUtil.getTimeFormatText("");
            fail("an empty time must not give a text");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void sevenDaysEndingToday() {
        long now = System.currentTimeMillis();
        String[] days = DateUtil.getTimeFormatText2();
        assertEquals(7, days.length);
        assertEquals(format("MM-dd", now), days[0]);
        assertEquals(format("yyyy-MM-dd", now), DateUtil.formatDateToStr(new Date(now)));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -6);
        assertEquals(format("yyyy-MM-dd", c.getTimeInMillis()), DateUtil.getSevenDay());
        assertEquals(DateUtil.getSevenDay().substring(5), days[6]);
        assertEquals(format("yyyy", now), DateUtil.formatDateToStrYear());
    }
}
