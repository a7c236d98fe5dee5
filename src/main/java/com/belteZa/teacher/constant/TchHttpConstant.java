/*
 * Holds the teacher service address and the parameter key names used in requests to it.
 */
package com.belteZa.teacher.constant;

/**
 * 网络常量
 * 
 */
public class TchHttpConstant {
	
	public static final String URL="https://www.schoolapp.example/app/teacher/teacher.app";
	public static final String SERVICE="s";
	public static final String JSON="j";
	
	public static final String TOKEN="token";

}
