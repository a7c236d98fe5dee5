package com.belteZa.db;

/**
 * 轨迹统计（t_TrackCount）
 */
public class TrackCount {
	/** 记录ID **/
	private int id;
	/** 终端ID **/
	private String terminalId;
	/** 统计日期 countdate **/
	private String date;
	/** 统计时间 counttime **/
	private long time;
	/** 一周的条数，逗号分隔 weekcount **/
	private String weekCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getWeekCount() {
		return weekCount;
	}

	public void setWeekCount(String weekCount) {
		this.weekCount = weekCount;
	}
}
