/*
 * Plain serializable holder for one row of the local user table, with one field per column.
 * UserDB.select fills it from a cursor, and the setters store values without checks. The flag
 * fields are boxed Integers holding the stored 0 or 1 values, so they can also be null when
 * nothing has been set.
 */
package com.belteZa.db;

import java.io.Serializable;

/**
 * 本地用户表
 * 
 */
public class User implements Serializable {
	/**
	 * Kept fixed; with the same value, serialized copies from before a field change still load,
	 * and added fields get default values.
	 */
	private static final long serialVersionUID = 1L;
	/** 记录ID **/
	private Integer id;
	/** 编号 **/
	private String code;
	/** 密码 **/
	private String password;
	/** rememberPw 是否记住密码 1 记住密码，0 不记住密码 **/
	private Integer rememberPw;
	/** 最后一次班级坐标 **/
	private String lastLatLng;
	/** 轨迹回放 0 无轨迹回放，1 有轨迹回放 **/
	private Integer hastrack;
	/** 是否是GPS 0 不是GPS，1 是GPS **/
	private Integer isgps;
	/** 终端手机号 **/
	private String terminalPhoneNum;
	/** 学生ID **/
	private String studentId;
	/** 是否是老师 **/
	private Integer isTeacher;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getRememberPw() {
		return rememberPw;
	}

	public void setRememberPw(Integer rememberPw) {
		this.rememberPw = rememberPw;
	}

	public String getLastLatLng() {
		return lastLatLng;
	}

	public void setLastLatLng(String lastLatLng) {
		this.lastLatLng = lastLatLng;
	}

	public Integer getHastrack() {
		return hastrack;
	}

	public void setHastrack(Integer hastrack) {
		this.hastrack = hastrack;
	}

	public Integer getIsgps() {
		return isgps;
	}

	public void setIsgps(Integer isgps) {
		this.isgps = isgps;
	}

	public String getTerminalPhoneNum() {
		return terminalPhoneNum;
	}

	public void setTerminalPhoneNum(String terminalPhoneNum) {
		this.terminalPhoneNum = terminalPhoneNum;
	}

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	/**
	 * Stored in the INTEGER isTeacher column, which UserDB reads and writes with the other flags.
	 */
	public Integer getIsTeacher() {
		return isTeacher;
	}

	public void setIsTeacher(Integer isTeacher) {
		this.isTeacher = isTeacher;
	}

}
