package com.belteZa.db;

/**
 * 学生新消息时间（t_StudentNewMsg）
 */
public class StudentNewMsg {
	/** 记录ID **/
	private int id;
	/** 消息类型 nmtype **/
	private int type;
	/** 学生ID **/
	private String studentId;
	/** 最新消息时间 **/
	private long newMsgTime;
	/** 最后阅读时间 **/
	private long readMsgTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public long getNewMsgTime() {
		return newMsgTime;
	}

	public void setNewMsgTime(long newMsgTime) {
		this.newMsgTime = newMsgTime;
	}

	public long getReadMsgTime() {
		return readMsgTime;
	}

	public void setReadMsgTime(long readMsgTime) {
		this.readMsgTime = readMsgTime;
	}
}
