package com.belteZa.db;

/**
 * 同步消息（t_SyncMsg）
 */
public class SyncMsg {
	/** 记录ID **/
	private int id;
	/** 学生ID **/
	private String studentId;
	/** 终端ID **/
	private String terminalId;
	/** 同步日期 syncdate **/
	private String date;
	/** 同步条数 synccount **/
	private int count;
	/** 同步类型 synctype **/
	private int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setType(int type) {
		this.type = type;
	}
}
