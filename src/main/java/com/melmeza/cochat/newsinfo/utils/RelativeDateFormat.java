/*
 * Turns a past Date into a short Chinese relative label. It measures the milliseconds between now
 * and that date and picks the first bracket that fits: seconds, minutes, hours, "yesterday", a few
 * days, or a yyyy-MM-dd date from DateUtils. The toX helpers chain whole-number divisions, so
 * every count is cut down rather than rounded.
 */
package com.melmeza.cochat.newsinfo.utils;

import com.melmeza.base.utils.DateUtils;

import java.util.Date;

public class RelativeDateFormat {

	private static final long ONE_MINUTE = 60000L;
	private static final long ONE_HOUR = 3600000L;
	private static final long ONE_DAY = 86400000L;
	private static final long ONE_WEEK = 604800000L;

	private static final String ONE_SECOND_AGO = "秒前";
	private static final String ONE_MINUTE_AGO = "分钟前";
	private static final String ONE_HOUR_AGO = "小时前";
	private static final String ONE_DAY_AGO = "天前";

	public static String format(Date date){
		// A future date gives a negative delta. That lands in the first branch, and the clamp
		// shows it as 1 second ago.
		long delta = new Date().getTime() - date.getTime();
		//小于1分
		if (delta < 1 * ONE_MINUTE) {
			long seconds = toSeconds(delta);
			return (seconds <= 0 ? 1 : seconds) + ONE_SECOND_AGO;
		}
		//小于45分
		if (delta < 45 * ONE_MINUTE) {
			long minutes = toMinutes(delta);
			return (minutes <= 0 ? 1 : minutes) + ONE_MINUTE_AGO;
		}
		//小于24小时
		if (delta < 24 * ONE_HOUR) {
			long hours = toHours(delta);
			return (hours <= 0 ? 1 : hours) + ONE_HOUR_AGO;
		}
		//小于2天
		if (delta < 48 * ONE_HOUR) {
			return "昨天";
		}
		//小于30天
		if (delta < 30 * ONE_DAY) {
			long days = toDays(delta);
			// Here delta is at least 48 hours, so days is at least 2. Only 2 or 3 days give a
			// count; 5 days, for example, falls back to the calendar date.
			if (days > 3){
				return DateUtils.longToStr(date.getTime(), "yyyy-MM-dd");
			}else{
				return (days <= 0 ? 1 : days) + ONE_DAY_AGO;
			}
		}

		return DateUtils.longToStr(date.getTime(), "yyyy-MM-dd");
	}

	private static long toSeconds(long date) {
		return date / 1000L;
	}

	private static long toMinutes(long date) {
		return toSeconds(date) / 60L;
	}

	private static long toHours(long date) {
		return toMinutes(date) / 60L;
	}

	private static long toDays(long date) {
		return toHours(date) / 24L;
	}

	private static long toMonths(long date) {
		return toDays(date) / 30L;
	}

	private static long toYears(long date) {
		return toMonths(date) / 365L;
	}

}
