package com.teldavel.xdbc;

/**
 * Class for a duration.
 * 
 */
public class XDBCDuration {
	// Sign of duration, positive is default (not negative).
	// These constants can be used to set the sign to positive and negative.
	public final static int XDBC_DURATION_POSITIVE = 0;
	/**
	 * setSign accepts only these two values. The constructor taking all fields stores whatever
	 * sign it is given.
	 */
	public final static int XDBC_DURATION_NEGATIVE = 1;
	// Sign of duration - default is positive.
	private int    sign = XDBC_DURATION_POSITIVE;
	// Years part of duration, default is 0.
	private int    years = 0;
	// Months part of duration, default is 0.
	private int    months = 0;
	//  Days part of duration, default is 0.
	private int    days = 0;
	//  Hours part of duration, default is 0.
	private int    hours = 0;
	//  Minutes part of duration, default is 0.
	private int    minutes = 0;
	//  Seconds part of duration, default is 0.
	private int    seconds = 0;
	//  Fractional seconds part of duration, default is 0.0.
	private double subseconds = 0.0;

	/** 
	 * XDBCDuration constructor.
	 * Constructor takes no values but objects can be set with
	 * duration data using setters.
	 */
	public XDBCDuration() {
		super();
	}

	/** 
	 * XDBCDuration constructor.
	 * Constructor takes duration string that will be parsed to set
	 * duration values.
	 * 
	 * @param value string of duration.
	 */
	public XDBCDuration(String value) {
		super();
		// A null value throws NullPointerException, and an empty string leaves every field zero.
		// For example, "-P1Y2M3DT4H5M6.7S" gives a negative sign, 1 year, 2 months, 3 days, 4
		// hours, 5 minutes, 6 seconds and 0.7 subseconds.
		parseDuration(value);
	}

	/** 
	 * XDBCDuration constructor.
	 * Constructor takes duration data in a set of values that
	 * represent a full duration.
	 * 
	 * @param sign 0 for positive, 1 for negative.
	 * @param years the number of years.
	 * @param months the number of months.
	 * @param days the number of days.
	 * @param hours the number of hours.
	 * @param minutes the number of minutes.
	 * @param seconds the number of seconds.
	 * @param subseconds the number of subseconds.
	 */
	public XDBCDuration(int sign, int years, int months, int days, int hours, int minutes, int seconds, double subseconds) {
		this.sign = sign;
		this.years = years;
		this.months = months;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.subseconds = subseconds;
	}

	/** 
	 * The private parseDuration method will read a duration string 
	 * and parse the string setting the duration values.
	 * 
	 * @param duration a non null string.
	 */
	private void parseDuration(String duration) {
		// Start index of the current number.
		int begin = 0;
		// Nonzero once the fraction separator has been seen.
		int end = 0;
		// Current location.
		int loc = 0;
		// Length of string to be parsed.
		int length = duration.length();
		// Check if any duration is specified.
		if (begin >= length) {
			return;
		}
		// Check for negative sign.
		if (duration.charAt(begin) == '-') {
			sign = XDBC_DURATION_NEGATIVE;
			// After the optional '-', the next character is taken to be the P and skipped without
			// checking.
			begin++;
		}
		// Skip the P designator.
		begin++;
		// Check if any duration is specified.
		if (begin >= length) {
			return;
		}
		// Collect date designators.
		if (duration.charAt(begin) != 'T') {
			// Look for all digits after the first one.
			loc = begin+1;
			while ((loc < length) &&
				   ((duration.charAt(loc) >= '0') && (duration.charAt(loc) <= '9'))) {
				loc++;
			}
			// Indicate if end of string is reached.
			boolean bounded = (loc < length);
			// Indicates if loop should be exited.
			boolean exit = false;
			// Loop through date indicators. 
			while ((bounded) && (!exit)) {
				// The loop stops at the first character that is not D, M or Y, normally the 'T',
				// and leaves loc on it so the loc++ below steps past it.
				switch (duration.charAt(loc)) {
					case 'D':
						// Parse number of days.
						days = Integer.parseInt(duration.substring(begin,loc));
						break;
					case 'M':
						// Parse number of months.
						months = Integer.parseInt(duration.substring(begin,loc));
						break;
					case 'Y':
						// Parse number of years.
						years = Integer.parseInt(duration.substring(begin,loc));
						break;
					default:
						// Quit.
						exit = true;
						break;
				}
				// Get next if there is one.
				if (!exit) {
					// Adjust beginning to next space.
					loc++;
					begin = loc;
					while ((loc < length) &&
						   ((duration.charAt(loc) >= '0') && (duration.charAt(loc) <= '9'))) {
								loc++;
					}
					// Indicate if end of string is reached.
					bounded = (loc < length);
				}
			}
		}
		// Collect time designators.
		end = 0;
		// Adjust past T.
		loc++;
		begin = loc;
		// Check if any duration is specified.
		if (begin >= length) {
			// A string with no time part ends here. For "P1Y", loc is already past the end.
			return;
		}
		// Look for all digits.
		while ((loc < length) &&
			   ((duration.charAt(loc) >= '0') && (duration.charAt(loc) <= '9'))) {
			loc++;
		}
		// Indicate if end of string is reached.
		boolean bounded = (loc < length);
		// Loop through time indicators. 
		while (bounded) {
			// Here 'M' means minutes, while in the date loop it means months. Only the 'T' split
			// tells them apart.
			switch (duration.charAt(loc)) {
				case '.':
					// Whole seconds before the fraction.
					seconds = Integer.parseInt(duration.substring(begin,loc));
					// A nonzero end marks that a '.' was seen. It changes how the next 'S' reads
					// its digits.
					end = loc;
					break;
				case 'H':
					// Parse number of hours.
					hours = Integer.parseInt(duration.substring(begin,loc));
					break;
				case 'M':
					// Parse number of minutes.
					minutes = Integer.parseInt(duration.substring(begin,loc));
					break;
				case 'S':
					// The digits after the dot are read as "0." followed by those digits, so
					// leading zeros are kept. "6.05S" gives subseconds 0.05.
					if (end != 0) {
						// Parse subseconds.
						subseconds = 
							Double.parseDouble(("0."+duration.substring(begin,loc)));
					}
					else {
						// Parse seconds.
						seconds = 
							Integer.parseInt(duration.substring(begin,loc));
					}
					break;
				// Non-designators are passed over. For a time-only string like "PT5M", loc still
				// points at the 'T', and this case absorbs it.
				default:
					// Skip other characters.
					break;
			}
			// Adjust beginning to next space.
			loc++;
			begin = loc;
			while ((loc < length) &&
				   ((duration.charAt(loc) >= '0') && (duration.charAt(loc) <= '9'))) {
				loc++;
			}
			// Indicate if end of string is reached.
			bounded = (loc < length);
		}
	}

	/**
	 * Returns the sign of the duration. 
	 * Both positive and negative intervals are implemented by
	 * optionally appending a minus sign at the beginning. 
	 * The absense of such a sign connotes a positive interval. 
	 * 
	 * @return the sign of the duration. 
	 */
	public int getSign() {
		return sign;
	}

	/** 
	 * Returns the number of years part of the duration. 
	 * 
	 * @return year.
	 */
	public int getYears() {
		return years;
	}

	/** 
	 * Returns the number of months part of the duration. 
	 * 
	 * @return months.
	 */
	public int getMonths() {
		return months;
	}

	/** 
	 * Returns the number of days part of the duration. 
	 * 
	 * @return days.
	 */
	public int getDays() {
		return days;
	}

	/** 
	 * Returns the number of hours part of the duration. 
	 * 
	 * @return hours.
	 */
	public int getHours() {
		return hours;
	}

	/** 
	 * Returns the number of minutes part of the duration. 
	 * 
	 * @return minutes.
	 */
	public int getMinutes() {
		return minutes;
	}

	/** 
	 * Returns the number of seconds part of the duration. 
	 * 
	 * @return seconds.
	 */
	public int getSeconds() {
		return seconds;
	}

	/** 
	 * Retrieves the fractional seconds part of the duration.
	 * 
	 * @return subSeconds.
	 */
	public double getSubSeconds() {
		return subseconds;
	}

	/** 
	 * Sets the sign of the duration. 
	 * 
	 * @param sign sign of duration.
	 */
	public void setSign(int sign) {
		// Any other value is silently ignored, and the previous sign is kept.
		if (sign == XDBC_DURATION_POSITIVE || 
			sign == XDBC_DURATION_NEGATIVE) {
			this.sign = sign;
		}
	}

	/** 
	 * Sets years in the duration. 
	 * 
	 * @param years the number of years in the duration.
	 */
	public void setYears(int years) {
		this.years = years;
	}

	/** 
	 * Sets month in the duration. 
	 * 
	 * @param months the number of months in the duration.
	 */
	public void setMonths(int months) {
		this.months = months;
	}

	/** 
	 * Sets days in the duration. 
	 * 
	 * @param days the number of days in the duration.
	 */
	public void setDays(int days) {
		this.days = days;
	}

	/** 
	 * Sets hours in the duration. 
	 * 
	 * @param hours the number of hours in the duration.
	 */
	public void setHours(int hours) {
		this.hours = hours;
	}

	/** 
	 * Sets minutes in the duration. 
	 * 
	 * @param minutes the number of minutes in the duration.
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/** 
	 * Sets seconds in the duration. 
	 * @param seconds the number of seconds in the duration.
	 */
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	/** 
	 * Sets subSeconds in the duration. 
	 * 
	 * @param subseconds the number of subSeconds in the duration.
	 */
	public void setSubSeconds(double subseconds) {
		this.subseconds = subseconds;
	}

	/** 
	 * Determines if this instance of XDBCDuration is equal
	 * to the given duration. This will compare the sign, and
	 * duration values to determine if a duration is equal.
	 * 
	 * @param duration a XDBCDuration instance.
	 * @return true if duration is equal, false otherwise.
	 */
	public boolean equals(XDBCDuration duration) {
		if (duration == null) { return false; }
		// Fields are compared without normalizing, so PT60S and PT1M differ.
		if (duration.getSign() == sign &&
			duration.getYears() == years &&
			duration.getMonths() == months &&
			duration.getDays() == days &&
			duration.getHours() == hours &&
			duration.getMinutes() == minutes &&
			duration.getSeconds() == seconds &&
			duration.getSubSeconds() == subseconds) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the given object is an XDBCDuration equal to this one,
	 * as {@link #equals(XDBCDuration)} does.
	 *
	 * @param obj the object to compare.
	 * @return true if obj is an equal duration, false otherwise.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof XDBCDuration) && equals((XDBCDuration)obj);
	}

	/**
	 * Returns a hash code that agrees with equals.
	 *
	 * @return the hash code of the duration's fields.
	 */
	public int hashCode() {
		return java.util.Objects.hash(sign, years, months, days, hours, minutes, seconds, subseconds);
	}

	/**
	 * Returns the String representation of the duration. 
	 *
	 * @return string version of duration.
	 */
	public String toString() {
		// Find out if any time is specified.
		boolean timePart = ((hours != 0) || (minutes != 0) || (seconds != 0) || (subseconds != 0.0));
		// Create the duration string.
		String duration = "";
		// Add the sign. 
		if (sign == XDBC_DURATION_NEGATIVE) {
			duration += "-";
		}
		// Start.
		duration += "P";
		// Add the years.
		if (years != 0) {
			duration += (String.valueOf(years)+"Y");
		}
		// Add the month.
		if (months != 0) {
			duration += (String.valueOf(months)+"M");
		}
		// Add the day.
		if (days != 0) {
			duration += (String.valueOf(days)+"D");
		}
		// Add designator.
		if (timePart) {
			// 'T' is written only when some time field is nonzero, so a date-only duration prints
			// as "P1Y".
			duration += "T";
		}
		// Add the hour.
		if (hours != 0) {
			duration += (String.valueOf(hours)+"H");
		}
		// Add the minutes.
		if (minutes != 0) {
			duration += (String.valueOf(minutes)+"M");
		}
		// Add the seconds and subseconds.
		if (seconds != 0) {
			duration += String.valueOf(seconds);
			if (subseconds != 0.0) {
				// Plain decimal text, never an exponent: 0.7 gives "0.7", and the text from the dot on
				// is ".7", so seconds 6 prints as "6.7S".
				String fraction = java.math.BigDecimal.valueOf(subseconds).toPlainString();
				duration += fraction.substring(fraction.indexOf('.'));
			}
			duration += "S";
		}
		else if (subseconds != 0.0) {
			// With no whole seconds, the full plain decimal text is used, so subseconds 0.7 prints
			// as "0.7S".
			duration += (java.math.BigDecimal.valueOf(subseconds).toPlainString() + "S");
		}
		// Add 0Y - empty.
		if ((years == 0) && (months == 0) && (days == 0) &&
			(hours == 0) && (minutes == 0) && (seconds == 0) && (subseconds == 0.0)) {
			// An all-zero duration prints as "P0Y", or "-P0Y" when the sign is negative.
			duration += "0Y";
		}
		return duration;
	}

}
