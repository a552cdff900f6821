/*
 * Formats dates, parses them strictly and splits a datetime range into per-day intervals. The
 * one-argument stringToDate wraps the strict parser and turns its IllegalArgumentException into a
 * localized KDBizException. splitByDay uses the strict parser and getLastTimeOfADat to cut the
 * range at each day's end. All parsing uses a new SimpleDateFormat per call and the default time
 * zone.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 按格式输出日期，null 为 null
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call, so no instance of that non-thread-safe
        // class is shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 解析 yyyy-MM-dd 日期，空为 null；格式不符时抛出 KDBizException
     */
    public static Date stringToDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return stringToDate(value.trim(), "yyyy-MM-dd");
        } catch (IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期“%s”的格式不正确，应为yyyy-MM-dd。", "DateUtils_0", "imc-bdm-common"), value));
        }
    }

    /**
     * 按格式严格解析日期，格式不符时抛出 IllegalArgumentException
     */
    public static Date stringToDate(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects rolled-over values such as month 13 or day 30 of February
        // instead of carrying them into the next month or year.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
    }

    /**
     * 当天的最后一刻（23:59:59）
     */
    public static Date getLastTimeOfADat(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Milliseconds are set to zero, so the result is 23:59:59.000, and an instant at
        // 23:59:59.500 falls after it.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 把时间段（yyyy-MM-dd HH:mm:ss）按天切分，每段为 [开始（不含）, 结束（含）]；includeStart 为 true 时
     * 第一段从开始时间前一秒起，使开始时间本身也在内
     */
    public static List<Date[]> splitByDay(String start, String end, boolean includeStart) {
        Date from = stringToDate(start, "yyyy-MM-dd HH:mm:ss");
        Date to = stringToDate(end, "yyyy-MM-dd HH:mm:ss");
        if (includeStart) {
            // Moving the start back one second turns the exclusive lower bound into one that
            // includes the start instant itself.
            from = new Date(from.getTime() - 1000L);
        }
        List<Date[]> days = new ArrayList<>();
        // If the end is not after the start, the result is an empty list.
        while (from.before(to)) {
            // The added second matters when from is already at 23:59:59: it moves the lookup into
            // the next day so the loop advances. Example: day D 10:00:00 to day D+1 05:00:00 gives
            // [D 10:00:00, D 23:59:59] and [D 23:59:59, D+1 05:00:00].
            Date dayEnd = getLastTimeOfADat(new Date(from.getTime() + 1000L));
            Date next = dayEnd.before(to) ? dayEnd : to;
            days.add(new Date[]{from, next});
            from = next;
        }
        return days;
    }
}
