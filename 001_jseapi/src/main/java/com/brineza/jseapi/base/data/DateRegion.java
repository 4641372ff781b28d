/*
 * Parses a start and an end time written as yyyyMMddHHmmss into two final Date fields, reading
 * both strings as UTC; a string the pattern cannot parse makes the constructor throw
 * ParseException.
 */
package com.brineza.jseapi.base.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 有效期: 起止时间为 yyyyMMddHHmmss (UTC)
 */
public class DateRegion {
	private final Date startDate;
	private final Date endDate;

	public DateRegion(String start, String end) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// Without this the strings would be read in the JVM's default time zone, shifting both
		// dates by that zone's offset.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		startDate = format.parse(start);
		endDate = format.parse(end);
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
