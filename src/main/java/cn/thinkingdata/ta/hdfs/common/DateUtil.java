/*
 * Parses date strings of three fixed shapes into LocalDateTime and can convert the result to a
 * java.util.Date in the JVM default zone. The shape is chosen by string length alone.
 */
package cn.thinkingdata.ta.hdfs.common;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

class DateUtil {
    private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter LOCAL_DATE_TIME_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static Date parserDate(String str) {
        LocalDateTime localDateTime = parserLocalDateTime(str);
        return toDate(localDateTime);
    }

    public static LocalDateTime parserLocalDateTime(String str) {
        // Length decides the format: 10 characters means yyyy-MM-dd at midnight, 19 adds seconds,
        // and 23 adds milliseconds. A 19-character string using a 'T' separator picks the space
        // pattern and fails with DateTimeParseException.
        if (str.length() == 10) {
            return LocalDate.parse(str).atStartOfDay();
        }
        if (str.length() == 19) {
            return LocalDateTime.parse(str, LOCAL_DATE_TIME);
        }
        if (str.length() == 23) {
            return LocalDateTime.parse(str, LOCAL_DATE_TIME_MILLIS);
        }
        throw new IllegalArgumentException("invalid date str: " + str);
    }

    private static Date toDate(LocalDateTime localDateTime) {
        // The local time is interpreted in the JVM default zone, so the same string yields
        // different instants on machines in different zones.
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        return Date.from(instant);
    }
}
