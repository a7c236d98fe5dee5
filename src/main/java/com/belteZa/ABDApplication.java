/*
 * Application-wide holder for a school-messaging Android app's shared state: static slots for
 * screen instances, one lazily built HTTP client, and per-user values cached in memory. Each value
 * getter that takes a Context reads the single stored user through UserDB on first use and keeps
 * the result, while the matching setter overwrites that cache. Request helpers build empty
 * parameter lists, UTF-8 multipart bodies, and token-carrying maps or URLs, all taking the token
 * from getToken_2. Teacher data such as class lists, students, teacher name and school name lives
 * only in memory and is set by callers.
 */
package com.belteZa;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.main.MenuY1Activity;
import com.belteZa.main.MenuY2Activity;
import com.belteZa.msginfo.MsgReceiveInfoActivity;
import com.belteZa.msginfo.MsgSendInfoActivity;
import com.belteZa.msginfo.NoticeInfoTabActivity;
import com.belteZa.msginfoqingjia.MsgQingjiaReceiveInfoActivity;
import com.belteZa.msginfoqingjia.MsgQingjiaSendInfoActivity;
import com.belteZa.msginfozuoye.MsgZuoyeReceiveInfoActivity;
import com.belteZa.teacher.admin.msg.TchBanjiMsgSendInfoActivity;
import com.belteZa.teacher.admin.msg.TchNoticeMsgSendInfoActivity;
import com.belteZa.teacher.admin.msg.TchSchoolMsgSendInfoActivity;
import com.belteZa.teacher.contact.TchContactsActivity;
import com.belteZa.teacher.msginfo.TchMsgReceiveInfoActivity;
import com.belteZa.teacher.msginfo.TchMsgSendInfoActivity;
import com.belteZa.teacher.msginfo.TchNoticeMsgReceiveInfoActivity;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Cached values live as long as the application process, so every screen shares them and they
 * outlast any single screen.
 */
public class ABDApplication extends Application {
	
	/**
	 * Each static slot starts null and holds one screen instance, so any class can reach that
	 * screen through the application class.
	 */
	public static MaipuMainActivity maipuMainActivity = null; //登陆
	public static MenuActivity menuActivity = null; //主页-右1
	public static MenuY1Activity menuY1Activity = null;//主页-右2
	public static MenuY2Activity menuY2Activity = null;//主页-右3
	
	public static MsgReceiveInfoActivity msgReceiveInfoActivity = null; //主页-右2-通知公告
	public static MsgSendInfoActivity msgSendInfoActivity = null; //主页-右2-反馈信息
	public static MsgZuoyeReceiveInfoActivity msgZuoyeReceiveInfoActivity = null;//主页-右2-作业信息
	public static MsgQingjiaReceiveInfoActivity msgQingjiaReceiveInfoActivity = null;//主页-右2-请假信息-请假回复箱
	public static MsgQingjiaSendInfoActivity msgQingjiaSendInfoActivity = null;  //主页-右2-请假信息-对老师请假
	public static NoticeInfoTabActivity noticeInfoTabActivity = null;//公告信息tab
	
	public static TchMsgReceiveInfoActivity tchMsgReceiveInfoActivity = null;//主页-右2-老师信息箱
	public static TchNoticeMsgReceiveInfoActivity tchNoticeMsgReceiveInfoActivity = null;//主页-右2-老师通知信息箱
	public static TchMsgSendInfoActivity tchMsgSendInfoActivity = null; //主页-右2-老师班级信息发布
	public static TchContactsActivity tchContactsActivity = null;//主页-右2-老师通讯录
	
	public static TchBanjiMsgSendInfoActivity tchBanjiMsgSendInfoActivity =null; //主页-右2-老师班级信息发布-送信
	public static TchNoticeMsgSendInfoActivity tchNoticeMsgSendInfoActivity =null; //主页-右2-老师班级信息发布-通知
	public static TchSchoolMsgSendInfoActivity tchSchoolMsgSendInfoActivity = null; //主页-右2-老师班级信息发布-校讯通
	
	/**
	 * Built on the first call to getHttpClient and reused afterwards.
	 */
	private HttpClient httpClient = null;
	
	/**
	 * Null means not yet loaded; the lazy getters treat null as a cue to read the stored user
	 * again.
	 */
	private String token = null;  //校讯通 用户校讯通账号 登录时token
	private Boolean hastrack = null; //校讯通 学生开通校讯通  标识位
	private Integer isgps = null; //校讯通 学生开通gps位置服务 标识位
	private String terminalPhoneNum = null;
	private String studentId = null; //校讯通 学生角色ID 
	
	private List<String[]> mbanji = new ArrayList<String[]>(); //所有班级信息 我的班级id信息 0:id   1:班级名称
	private List<String[]> nbanji = new ArrayList<String[]>(); //所有班级信息 非我的班级id信息 0:id   1:班级名称
	
	private List<String[]> students=null; //教师名下的学生信息
	
	private String teacherName =""; //老师姓名
	private String schoolName =""; //学校
	
	/**
	 * Two hours in milliseconds: 1000 × 60 × 60 × 2 = 7,200,000.
	 */
	public static long loginValidTime = 1000*60*60*2;

	
	@Override
	public void onCreate() {
		// Nothing else runs at start-up; every cached field fills on its first getter call.
		super.onCreate();

	}
	
	/**
	 * Returns the shared client, creating it once with HTTP/1.1, UTF-8 content, and a 5000 ms
	 * limit both for connecting and for waiting on data.
	 */
	public HttpClient getHttpClient(){
		if(httpClient == null){
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
	        
	        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
	        HttpConnectionParams.setSoTimeout(httpParams, 5000);
	        
			// If building the client throws, null is returned and the field stays null, so the
			// next call tries again.
			try {
				// system trust store with standard host name checking
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			    
			    // Plain sockets serve port 80 and the TLS factory serves port 443; the thread-safe
			    // manager lets several threads use the one client at once.
			    SchemeRegistry  sr = new SchemeRegistry();
				sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
				sr.register(new Scheme("https",sf,443));
				
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, sr);
				httpClient=new DefaultHttpClient(ccm, httpParams);
			    
			} catch (Exception e) {
				return null;
			}  
		}
		return httpClient;
	}
	
	
	
	/**
	 * 通过反射设置AlertDialog的mShowing标识，控制点击按钮后是否关闭
	 * 
	 * @param dialog
	 *            设置对象
	 * @param shouldClose
	 *            参数
	 */
	public void setDialogShowing(DialogInterface dialog, boolean shouldClose) {
		// Reads the private mShowing field declared on the dialog's superclass and writes
		// shouldClose into it; if the field is absent or access is refused, the exception is
		// swallowed and the dialog is left as it was.
		Field field;
		try {
			field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, shouldClose);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A fresh mutable list on each call, so callers can add form fields without affecting one
	 * another.
	 */
	public List<NameValuePair> getDefaultParams(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return params;
	}
	
	public MultipartEntity getDefaultMultipartParams(){
		// A null boundary lets HttpMime generate one, and the UTF-8 charset applies to the text
		// parts.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null, Charset.forName("UTF-8"));
		return entity;
	}
	
	/**
	 * Each call builds a new map with the fixed pair j=j plus the current token, which may be null
	 * when no user is stored.
	 */
	public Map<String,String> getJsonTokenMap(Context context){
		 Map<String, String> paramsMap = new HashMap<String, String>();
	        paramsMap.put("j","j");
	        paramsMap.put("token",getToken_2(context));
	        return paramsMap;
	}
	
	/**
	 * Loads the token from the password column of the single stored user on first use; an absent
	 * user or any database error leaves it null, so the next call queries again.
	 */
	public String getToken_2(Context context){
		if(token == null){
			try{
				UserDB userDB = new UserDB(context);
				User user = userDB.select();
				if(user != null){
					token = user.getPassword();	
				}
			}catch(Exception e){
				
			}
		}
		return token;
	}
	
	public void setToken(String tok){
		token = tok;
	}
	
	/**
	 * A stored hastrack value of 1 maps to true and any other value maps to false; when nothing
	 * could be loaded the method answers false.
	 */
	public boolean isHastrack(Context context){
		if(hastrack == null){
			try{
				UserDB userDB = new UserDB(context);
				User user = userDB.select();
				if(user != null){
					hastrack = user.getHastrack() == 1 ?true:false;	
				}
			}catch(Exception e){
				
			}
		}
		return hastrack != null && hastrack;
	}
	
	public void setHastrack(boolean hastra){
		hastrack = hastra;
	}
	
	/**
	 * Returns 0 when no user row exists or the read failed, so callers see that case the same as a
	 * stored 0.
	 */
	public int  getIsgps(Context context){ 
		if(isgps == null){
			try{
				UserDB userDB = new UserDB(context);
				User user = userDB.select();
				if(user != null){
					isgps = user.getIsgps();	
				}
			}catch(Exception e){
				
			}
		}
		return isgps == null ? 0 : isgps;
	}
	
	public void setIsgps(int isg){
		isgps = isg;
	}
	
	/**
	 * Same lazy read as the token: the value is cached once found and retried while the field is
	 * still null.
	 */
	public String getTerminalPhoneNum(Context context) {
		if(terminalPhoneNum == null){
			try{
				UserDB userDB = new UserDB(context);
				User user = userDB.select();
				if(user != null){
					terminalPhoneNum = user.getTerminalPhoneNum();
				}
			}catch(Exception e){
				
			}
		}
		return terminalPhoneNum;
	}

	public void setTerminalPhoneNum(String terminalPhoneNum) {
		this.terminalPhoneNum = terminalPhoneNum;
	}


	/**
	 * Cached like the token; a null result from the database means the next call reads again.
	 */
	public String getStudentId(Context context){
		if(studentId == null){
			try{
				UserDB userDB = new UserDB(context);
				User user = userDB.select();
				if(user != null){
					studentId = user.getStudentId();
				}
			}catch(Exception e){
				
			}
		}
		return studentId;
	}
	
	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
	

	/**
	 * Returns the live list, not a copy, so callers fill or clear class entries directly and every
	 * holder sees the change.
	 */
	public List<String[]> getMbanji() {
		return mbanji;
	}

	public List<String[]> getNbanji() {
		return nbanji;
	}
	
	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	/**
	 * Null until setStudents is called.
	 */
	public List<String[]> getStudents() {
		return students;
	}

	public void setStudents(List<String[]> students) {
		this.students = students;
	}


	/**
	 * Appends the token with "?" when the URL has no query yet and with "&" otherwise, then turns
	 * every "+" in the whole URL into %2B. For example "list.do" with token "a+b" becomes
	 * "list.do?token=a%2Bb", and "list.do?p=1" becomes "list.do?p=1&token=a%2Bb".
	 */
	public String getDefaultTokenUrl(String url,Context context)
	{
		if(url.indexOf("?")==-1)
		{
			url=url+"?token="+getToken_2(context);
			return url.replaceAll("\\+", "%2B");
		}
		else
		{
			url=url+"&token="+getToken_2(context);
			return url.replaceAll("\\+", "%2B");
		}
		
	}
	

}
