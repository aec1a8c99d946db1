/*
 * Splits a millisecond timestamp into calendar fields, using the default time zone at
 * construction, and formats them as zero-padded time and date strings for display.
 */
package zalravik.voicechanger.model;

import java.io.Serializable;
import java.util.Calendar;

public class RecordDate implements Serializable {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	public RecordDate(long time) {
		super();
		fillFromMillis(time);
	}

	private void fillFromMillis(long time) {
		Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis(time);
		year = instance.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to store months as 1 to 12.
		month = instance.get(Calendar.MONTH) + 1;
		day = instance.get(Calendar.DAY_OF_MONTH);
		hour = instance.get(Calendar.HOUR_OF_DAY);
		minute = instance.get(Calendar.MINUTE);
		second = instance.get(Calendar.SECOND);

	}

	public String formatTime() {
		StringBuilder sb = new StringBuilder();
		// Each field below 10 gets a leading zero, so 9, 5 and 3 format as "09:05:03" in 24-hour
		// form.
		sb.append(hour < 10 ? "0" + hour : hour).append(":").append(minute < 10 ? "0" + minute : minute).append(":").append(second < 10 ? "0" + second : second);
		return sb.toString();
	}

	public String formatDate(String seperator) {
		StringBuilder sb = new StringBuilder();
		// The year is printed as is and month and day are padded; with separator "." and month 3,
		// day 7 the tail reads ".03.07".
		sb.append(year).append(seperator).append(month < 10 ? "0" + month : month).append(seperator).append(day < 10 ? "0" + day : day);
		return sb.toString();
	}

	@Override
	public String toString() {
		return "LeyiDate [year=" + year + ", month=" + month + ", day=" + day + ", hour=" + hour + ", minute=" + minute + ", second=" + second + "]";
	}
}
