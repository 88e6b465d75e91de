/*
 * Time helpers that treat every LocalDateTime as UTC wall-clock time. The current time comes from
 * a replaceable supplier. Conversions to epoch values and the ISO strings and folder names all
 * assume a UTC offset. Times can also be bucketed into 15-minute intervals, either snapped down to
 * the start of an interval or counted between two times of day.
 */
package com.solmerix.hq.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.function.Supplier;

public class TimeUtil {
  /**
   * Interval length in minutes, used when snapping times down to an interval start.
   */
  public static final int INTERVAL_DURATION = 15;
  /**
   * 7 days x 24 hours x 3600 seconds.
   */
  public static final int WEEK_IN_SECONDS = 604800;
  public static final ZoneId TIME_ZONE = ZoneId
      .of("UTC");
  public static final ZoneOffset ZONE_OFFSET = ZoneOffset.UTC;
  
  public static final Supplier<LocalDateTime> DEFAULT_NOW_SUPPLIER =
      () -> ZonedDateTime.now(TIME_ZONE).toLocalDateTime();
  
  /**
   * now() reads this supplier. Tests can swap it with setCustomNowSupplier and put
   * DEFAULT_NOW_SUPPLIER back afterwards. A null supplier makes now() throw.
   */
  private static Supplier<LocalDateTime> nowSupplier = DEFAULT_NOW_SUPPLIER;
  
  public static TimeZone getTimeZone() {
    return TimeZone.getTimeZone(TIME_ZONE);
  }
  
  public static LocalDateTime now() {
    return nowSupplier.get();
  }

  public static void setCustomNowSupplier(Supplier<LocalDateTime> customSupplier) {
    nowSupplier = customSupplier;
  }

  public static LocalDateTime from(Instant instant) {
    return ZonedDateTime.ofInstant(instant, TimeUtil.TIME_ZONE).toLocalDateTime();
  }
  
  public static LocalDateTime from(String time) {
    // Uses the ISO local date-time format, the same as parseLocalDateTime.
    return LocalDateTime.parse(time);
  }

  public static long toEpochSecond(LocalDateTime time) {
    // No zone conversion takes place; the date and time fields are taken as UTC.
    return time.toEpochSecond(ZONE_OFFSET);
  }

  public static long toEpochMilli(LocalDateTime lastCodingAt) {
    return lastCodingAt.toInstant(ZONE_OFFSET).toEpochMilli();
  }

  public static LocalTime getLocalInterval(LocalDateTime time) {
    LocalTime localTime = time.toLocalTime()
        .truncatedTo(ChronoUnit.MINUTES);
    // Truncates to the minute, then steps back to the start of the interval: 10:37:45 becomes
    // 10:37, 37 % 15 = 7, giving 10:30.
    return localTime.minusMinutes(localTime.getMinute() % TimeUtil.INTERVAL_DURATION);
  }
  
  public static LocalDateTime getLocalIntervalTime(LocalDateTime time) {
    LocalTime localTime = time.toLocalTime()
        .truncatedTo(ChronoUnit.MINUTES);
    LocalTime interval = localTime.minusMinutes(localTime.getMinute() % TimeUtil.INTERVAL_DURATION);
    // Snaps the same way as getLocalInterval but keeps the date. Snapping only moves back within
    // the hour, so it never crosses midnight.
    return time.toLocalDate().atTime(interval);
  }

  public static String localDateString(LocalDate date) {
    return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
  }

  public static String localTimeString(LocalTime time) {
    return time.format(DateTimeFormatter.ISO_LOCAL_TIME);
  }

  public static String localDateTimeString(LocalDateTime time) {
    return time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }

  /**
   * With ISO output, a time of 10:15:30 becomes 10-15-30; a fractional second keeps its dot.
   */
  public static String localDateTimeFolderName(LocalDateTime time) {
    // ISO_LOCAL_DATE_TIME contains colons in the time part;
    // replace them with dashes so the result can be used as a folder name.
    return localDateTimeString(time).replaceAll(":", "-");
  }

  public static LocalDate parseLocalDate(String value) {
    return LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE);
  }
  
  public static LocalTime parseLocalTime(String value) {
    return LocalTime.parse(value, DateTimeFormatter.ISO_LOCAL_TIME);
  }
  
  public static LocalDateTime parseLocalDateTime(String value) {
    return LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }

  /**
   * Get intervals between two times
   */
  public static int getIntervals(LocalTime fromTime, LocalTime toTime) {
    // A reversed range returns -1, and equal times count as one interval.
    if (toTime.isBefore(fromTime))
      return -1;
    if (toTime.equals(fromTime))
      return 1;

    // until truncates to whole minutes, then the count rounds up: 00:01 to 00:17 is 16 minutes,
    // and 16 / 15.0 rounds up to 2.
    long minutes = fromTime.until(toTime, ChronoUnit.MINUTES);
    return (int) Math.ceil(minutes / 15.0);
  }

  public static LocalDateTime utcTimeOnZone(LocalDateTime time, String zoneId) {
    try {
      ZoneId targetZone = ZoneId.of(zoneId);

      // The input is taken as UTC and moved to the target zone, so 12:00 with zone +02:00 gives
      // 14:00. An invalid or unknown zone id returns the input unchanged.
      ZonedDateTime utcBased = time.atZone(ZoneOffset.UTC);
      return utcBased.withZoneSameInstant(targetZone).toLocalDateTime();
    }
    catch (Exception e) {
      return time;
    }
  }
}
