/*
 * Finds the next moment after a given time that matches a pattern held as one bitmask per field:
 * year (bit 0 is 2000), month, day of month, day of week, hour, minute and second. The setters
 * turn text into masks, and "*" sets every bit. next() steps one second forward, then checks the
 * fields from year down to second. A field that misses jumps to its next flagged value, and a
 * field with no flagged value left rolls the next larger unit over and restarts the checks. The
 * passed Calendar is changed in place and returned, or null is returned once no flagged year is
 * left.
 */
package ru.seltevo.oss.kernel.job.server;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.Utils;

class JobCalendar {
	private static final int FIRST_YEAR = 2000;
	private long year;
	private long month;
	private long dayOfMonth;
	private long dayOfWeek;
	private long hour;
	private long minute;
	private long second;
	private static final long FULL = -1l;

	private boolean containsYear(int source) {
		// A zero year mask accepts any year; otherwise the bit is the year minus 2000, so 2003
		// tests bit 3.
		if (year != 0 && (year & (1L << (source - FIRST_YEAR))) == 0) {
			return false;
		}
		return true;
	}

	private Calendar nextYear(Calendar source) {
		// With no year restriction, the next candidate is 1 January of the following year.
		if (year == 0) {
			TimeUtils.clear_HOUR_MIN_MIL_SEC(source);
			source.set(Calendar.DATE, 1);
			source.set(Calendar.MONTH, 0);
			source.add(Calendar.YEAR, 1);
			return source;
		}

		int currentYear = source.get(Calendar.YEAR);
		// Scans later years only: from 2024 with bits 24 and 26 set, the scan starts at bit 25 and
		// lands on 1 January 2026; it returns null if no later bit up to 79 is set.
		for (int bit = currentYear - FIRST_YEAR + 1; bit < 80; bit++) {
			if ((year & (1L << bit)) != 0) {
				TimeUtils.clear_HOUR_MIN_MIL_SEC(source);
				source.set(Calendar.DATE, 1);
				source.set(Calendar.MONTH, 0);
				source.set(Calendar.YEAR, FIRST_YEAR + bit);
				return source;
			}
		}
		return null;
	}

	private boolean containsMonth(int source) {
		// Calendar months are 0-based, so bit 0 is January; unlike containsYear, a zero mask
		// matches nothing here.
		if (month != 0 && (month & (1L << source)) != 0) {
			return true;
		}
		return false;
	}

	private Calendar nextMonth(Calendar source) {
		int currentMonth = source.get(Calendar.MONTH);
		for (int bit = currentMonth + 1; bit < 12; bit++) {
			if ((month & (1L << bit)) != 0) {
				TimeUtils.clear_HOUR_MIN_MIL_SEC(source);
				source.set(Calendar.DATE, 1);
				source.set(Calendar.MONTH, bit);
				return source;
			}
		}
		return null;
	}

	private boolean containsDay(int dayOfMonthCurrent, int dayOfWeekCurrent) {
		// A day matches if either its day-of-month bit (1 to 31) or its day-of-week bit
		// (Calendar's 1 for Sunday to 7 for Saturday) is set.
		if ((dayOfMonth & (1L << dayOfMonthCurrent)) != 0
				|| (dayOfWeek & (1L << dayOfWeekCurrent)) != 0) {
			return true;
		}
		return false;
	}

	private Calendar nextDay(Calendar source) {
		TimeUtils.clear_HOUR_MIN_MIL_SEC(source);
		int dayOfMonthCurrent = source.get(Calendar.DAY_OF_MONTH);
		int maxDay = source.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Walks forward one day at a time up to the month's last day, testing both masks on each.
		// On 28 February of a non-leap year the loop does not run, and the null result sends
		// next() to the following month.
		for (int bit = dayOfMonthCurrent + 1; bit <= maxDay; bit++) {
			source.add(Calendar.DATE, 1);
			int dayOfWeekCurrent = source.get(Calendar.DAY_OF_WEEK);
			if ((dayOfWeek & (1L << dayOfWeekCurrent)) != 0
					|| (dayOfMonth & (1L << bit)) != 0) {
				return source;
			}
		}
		return null;
	}

	private boolean containsHour(int source) {
		if (hour != 0 && (hour & (1L << source)) != 0) {
			return true;
		}
		return false;
	}

	private Calendar nextHour(Calendar source) {
		int currentHour = source.get(Calendar.HOUR_OF_DAY);
		int maxHour = source.getActualMaximum(Calendar.HOUR_OF_DAY);
		// Only later hours of the same day are tried, up to the actual maximum of 23; null lets
		// next() move on to the next day.
		for (int bit = currentHour + 1; bit <= maxHour; bit++) {
			if ((hour & (1L << bit)) != 0) {
				TimeUtils.clear_MIN_MIL_SEC(source);
				source.set(Calendar.HOUR_OF_DAY, bit);
				return source;
			}
		}
		return null;
	}

	private boolean containsMinute(int source) {
		if (minute != 0 && (minute & (1L << source)) != 0) {
			return true;
		}
		return false;
	}

	private Calendar nextMinute(Calendar source) {
		int currentMinute = source.get(Calendar.MINUTE);
		int maxMinute = source.getActualMaximum(Calendar.MINUTE);
		for (int bit = currentMinute + 1; bit <= maxMinute; bit++) {
			if ((minute & (1L << bit)) != 0) {
				source.set(Calendar.MILLISECOND, 0);
				source.set(Calendar.SECOND, 0);
				source.set(Calendar.MINUTE, bit);
				return source;
			}
		}
		return null;
	}

	private boolean containsSecond(int source) {
		if (second != 0 && (second & (1L << source)) != 0) {
			return true;
		}
		return false;
	}

	private Calendar nextSecond(Calendar source) {
		int currentSecond = source.get(Calendar.SECOND);
		int maxSecond = source.getActualMaximum(Calendar.SECOND);
		for (int bit = currentSecond + 1; bit <= maxSecond; bit++) {
			if ((second & (1L << bit)) != 0) {
				source.set(Calendar.MILLISECOND, 0);
				source.set(Calendar.SECOND, bit);
				return source;
			}
		}
		return null;
	}

	public Calendar next(Calendar source) {
		// Dropping milliseconds and adding one second makes the result strictly later than the
		// input, so feeding a result back in yields the following occurrence.
		source.set(Calendar.MILLISECOND, 0);

		source.add(Calendar.SECOND, 1);

		// No match at a level: reset the lower fields, step the upper one and check everything again
		while (true) {
			if (!containsYear(source.get(Calendar.YEAR))) {
				if (nextYear(source) == null) {
					break;
				}
			}
			if (!containsMonth(source.get(Calendar.MONTH))) {
				if (nextMonth(source) == null) {
					// Each rollover zeroes the smaller fields before stepping the larger unit,
					// then restarts from the year check, since the step may cross a month or year
					// boundary.
					source.set(Calendar.SECOND, 0);
					source.set(Calendar.MINUTE, 0);
					source.set(Calendar.HOUR_OF_DAY, 0);
					source.set(Calendar.DATE, 1);
					source.set(Calendar.MONTH, 0);
					source.add(Calendar.YEAR, 1);
					continue;
				}
			}
			if (!containsDay(source.get(Calendar.DAY_OF_MONTH),
					source.get(Calendar.DAY_OF_WEEK))) {
				if (nextDay(source) == null) {
					source.set(Calendar.SECOND, 0);
					source.set(Calendar.MINUTE, 0);
					source.set(Calendar.HOUR_OF_DAY, 0);
					source.set(Calendar.DATE, 1);
					source.add(Calendar.MONTH, 1);
					continue;
				}
			}
			// Example with hour {9}, minute {0}, second {0} and the other fields unrestricted:
			// 10:15:00 on 5 March becomes 10:15:01. No hour after 10 is flagged, so it rolls to
			// 00:00:00 on 6 March. nextHour then picks 9, and minute 0 and second 0 match, giving
			// 09:00:00.
			if (!containsHour(source.get(Calendar.HOUR_OF_DAY))) {
				if (nextHour(source) == null) {
					source.set(Calendar.SECOND, 0);
					source.set(Calendar.MINUTE, 0);
					source.set(Calendar.HOUR_OF_DAY, 0);
					source.add(Calendar.DATE, 1);
					continue;
				}
			}
			if (!containsMinute(source.get(Calendar.MINUTE))) {
				if (nextMinute(source) == null) {
					source.set(Calendar.SECOND, 0);
					source.set(Calendar.MINUTE, 0);
					source.add(Calendar.HOUR_OF_DAY, 1);
					continue;
				}
			}
			if (!containsSecond(source.get(Calendar.SECOND))) {
				if (nextSecond(source) == null) {
					source.set(Calendar.SECOND, 0);
					source.add(Calendar.MINUTE, 1);
					continue;
				}
			}
			return source;
		}
		return null;
	}

	public void setYear(String source) {
		// source must not be null, since it is trimmed first; "*" sets all 64 bits.
		if ("*".equals(source.trim())) {
			year = FULL;
			return;
		}
		List<Integer> yearList = Utils.toIntegerList(source);
		int size = yearList.size();
		for (int i = 0; i < size; i++) {
			// Years are shifted by 2000 before masking, so 2025 becomes bit 25, which is the bit
			// layout containsYear and nextYear read.
			yearList.set(i, yearList.get(i) - FIRST_YEAR);
		}
		year = Utils.enumToMask(Utils.toString(yearList));
	}

	public void setMonth(String source) {
		if ("*".equals(source.trim())) {
			month = FULL;
			return;
		}
		month = Utils.enumToMask(source);
	}

	public void setDayOfMonth(String source) {
		if ("*".equals(source.trim())) {
			dayOfMonth = FULL;
			return;
		}
		dayOfMonth = Utils.enumToMask(source);
	}

	public void setDayOfWeek(String source) {
		if ("*".equals(source.trim())) {
			dayOfWeek = FULL;
			return;
		}
		dayOfWeek = Utils.enumToMask(source);
	}

	public void setHour(String source) {
		if ("*".equals(source.trim())) {
			hour = FULL;
			return;
		}
		hour = Utils.enumToMask(source);
	}

	public void setMinute(String source) {
		if ("*".equals(source.trim())) {
			minute = FULL;
			return;
		}
		minute = Utils.enumToMask(source);
	}

	public void setSecond(String source) {
		if ("*".equals(source.trim())) {
			second = FULL;
			return;
		}
		second = Utils.enumToMask(source);
	}

}
