/*
 * Calls TimeUtil.getIntervals with times offset from midnight of the current day as given by
 * TimeUtil.now(). Any custom now supplier therefore decides the date, but the times of day are
 * fixed by the offsets.
 */
package com.solmerix.hq.utils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class TimeUtilTest {
  
  void testIntervals1() {
    LocalDateTime baseTime = TimeUtil.now().truncatedTo(ChronoUnit.DAYS);
    LocalDateTime startTime = baseTime;
    LocalDateTime endTime = baseTime.plusMinutes(TimeUtil.INTERVAL_DURATION);

    // 00:00 to 00:15 is 15 minutes, which is one interval.
    TimeUtil.getIntervals(startTime.toLocalTime(), endTime.toLocalTime());
  }
  
  void testIntervals2() {
    LocalDateTime baseTime = TimeUtil.now().truncatedTo(ChronoUnit.DAYS);
    LocalDateTime startTime = baseTime.plusMinutes(1);
    LocalDateTime endTime = baseTime.plusMinutes(TimeUtil.INTERVAL_DURATION).plusMinutes(2);

    // 00:01 to 00:17 is 16 minutes, which rounds up to 2.
    TimeUtil.getIntervals(startTime.toLocalTime(), endTime.toLocalTime());
  }

  void testIntervals5() {
    LocalDateTime baseTime = TimeUtil.now().truncatedTo(ChronoUnit.DAYS);
    LocalDateTime startTime = baseTime.plusMinutes(1);
    LocalDateTime endTime = baseTime.plusMinutes(TimeUtil.INTERVAL_DURATION * 5);

    // 00:01 to 01:15 is 74 minutes; 74 / 15.0 rounds up to 5.
    TimeUtil.getIntervals(startTime.toLocalTime(), endTime.toLocalTime());
  }

  void testIntervalsNegative() {
    LocalDateTime baseTime = TimeUtil.now().truncatedTo(ChronoUnit.DAYS);
    LocalDateTime startTime = baseTime.plusMinutes(TimeUtil.INTERVAL_DURATION);
    LocalDateTime endTime = baseTime;

    // The end is before the start, so the result is -1.
    TimeUtil.getIntervals(startTime.toLocalTime(), endTime.toLocalTime());
  }
  
  void testIntervalsSameTime() {
    LocalDateTime baseTime = TimeUtil.now().truncatedTo(ChronoUnit.DAYS);
    LocalDateTime startTime = baseTime;
    LocalDateTime endTime = baseTime;

    // Equal times count as one interval, so the result is 1.
    TimeUtil.getIntervals(startTime.toLocalTime(), endTime.toLocalTime());
  }

}
