/*
 * Converts between LocalDateTime and Date, and parses or formats dates with a pattern; null or
 * blank input yields null.
 */
package cn.mirevo.pay.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具,入参为空时返回null
 */
public class DateUtil {

    private DateUtil() {
        throw new UnsupportedOperationException();
    }

    public static Date asDate(LocalDateTime localDateTime) {
        // Uses the JVM default zone, so the same LocalDateTime maps to different instants on hosts
        // in different zones.
        return localDateTime == null ? null : Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDateTime asLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static Date getDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // Creates a new SimpleDateFormat per call because that class is not thread-safe.
            // Parsing stops at the first unparsed character, so trailing text is ignored. A
            // failure becomes IllegalArgumentException carrying the text.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("无效的日期:" + text, e);
        }
    }

    public static String dateToDateString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
