/*
 * Holds one recording's metadata, including its effect index, capture time, stored length, file
 * path and the pitch and speed factors applied. RecordListAdapter reads it to draw a row. The date
 * getters need setDateNow to have run first, because date starts out null.
 */
package zalravik.voicechanger.model;

import java.io.Serializable;

public class RecordInfo implements Serializable {

	/**
	 * Index into the AudioConstants icon arrays; 0 by default.
	 */
	private int effectPosition = 0;
	private RecordDate date;
	/**
	 * Stored length in whole units; the list divides it by speed to show the playback length.
	 */
	private int timeLength;
	private String filePath;

	private float pitch = 1f;
	/**
	 * Defaults to 1 so the displayed length equals timeLength; the list divides by this value, so
	 * a speed of 0 would give an infinite result.
	 */
	private float speed = 1f;

	public void setDateNow() {
		date = new RecordDate(System.currentTimeMillis());
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setEffectPosition(int effectPosition) {
		this.effectPosition = effectPosition;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getEffectPosition() {
		return effectPosition;
	}

	public String getFormattedDate(String seperator) {
		return date.formatDate(seperator);
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void setTimeLength(int timeLength) {
		this.timeLength = timeLength;
	}

	public int getTimeLength() {
		return timeLength;
	}

	public float getSpeed() {
		return this.speed;
	}

	public float getPitch() {
		return pitch;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Delegates to the stored RecordDate, so it throws NullPointerException if setDateNow was
	 * never called.
	 */
	public String getTimeOfDay() {
		return date.formatTime();
	}

	@Override
	public String toString() {
		return "InfoEntity [effectionPosition=" + effectPosition + ", leyiDate=" + date + ", timeLength=" + timeLength + ", filePath=" + filePath + ", speed="
				+ speed + ", pitch=" + pitch + "]";
	}

}
