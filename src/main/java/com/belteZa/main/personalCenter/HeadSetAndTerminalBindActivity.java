/*
 * Lets a user change a child's avatar and manage which devices are bound to the account, all from
 * one screen backed by asynchronous form requests to one server endpoint. An avatar change either
 * picks one of four built-in pictures through updateHeadPic, or runs a camera capture or gallery
 * pick (request code 4 or 3), then a square crop (code 5), then a multipart upload. Every bind or
 * unbind call posts the session token map plus an action value, and on success hands the returned
 * JSON to initPage. initPage rebuilds the device list from the reply's student and terminal
 * arrays. Successful device and avatar changes set a result code, so the launching screen learns
 * that something changed.
 */
package com.belteZa.main.personalCenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.util.MD5Util;
import com.belteZa.widget.BindTermianlDialog;
import com.belteZa.widget.ConfirmDialog;
import com.belteZa.widget.ImageMenu;
import com.belteZa.widget.TDAlertDialog;
import com.belteZa.widget.TerminalBindListBox;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置--终端绑定
 */
public class HeadSetAndTerminalBindActivity extends WaitDialogActivity{
	/*
	 * 头像布局
	 */
	private LinearLayout headpic1;
	private LinearLayout headpic2;
	private LinearLayout headpic3;
	private LinearLayout headpic4;
	private Button uploadHeadPic; // 上传头像
	private ImageView headpic; // 用户头像
	
	private LinearLayout bsrLayout;
	private EditText terminalLoginPasswdET;
	private EditText m1TerminalLoginNameET;
	private EditText m1TerminalLoginPasswdET;
	
	private ImageMenu imageMenu;
	/**
	 * Name of the JPEG the camera writes into the local photo folder. It is kept across recreation
	 * in onSaveInstanceState because the camera result comes back through onActivityResult, which
	 * rebuilds the file path from it.
	 */
	private String photoName;
	/**
	 * Once setHeadPic has run this holds one of "1" to "4"; setHeadPic maps any other value to
	 * "1".
	 */
	private String headPic;//系统头像
	/**
	 * Non-empty while an uploaded picture is the current avatar; setHeadPic clears it, and a
	 * successful upload replaces it with the server's file name.
	 */
	private String customHeadPic;//自定义头像
	
	private LinearLayout headpicSelect;
	
	/**
	 * Reused as scratch by initPage's terminal loop: reset to empty for each terminal, then set to
	 * the id of the student whose imei matches.
	 */
	private String stuId = "";
	private LinearLayout tAddLayout; 
	private LinearLayout m1AddLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera file name if the activity was recreated while the camera app
		// was in front.
		if (savedInstanceState != null) {
			photoName = savedInstanceState.getString("photoName");
		}
		
		setContentView(R.layout.headset_terminalbind);
		((ScrollView)findViewById(R.id.scrolllayout)).setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					//隐藏软键盘  
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				}
				return false;
			}
		});
		
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.setTerminal);
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//是否显示头像选择
		headpicSelect = (LinearLayout)findViewById(R.id.headpicSelect);
		// The avatar choices are shown only when the caller passes isstudent as true; a missing
		// extra counts as false.
		if(getIntent().getBooleanExtra("isstudent", false)){
			headpicSelect.setVisibility(View.VISIBLE);
		}else{
			headpicSelect.setVisibility(View.GONE);
		}
		
		headpic = (ImageView)findViewById(R.id.headpic);
		uploadHeadPic= (Button)findViewById(R.id.upload);
		headpic1 = (LinearLayout)findViewById(R.id.headpic1);
		headpic2 = (LinearLayout)findViewById(R.id.headpic2);
		headpic3 = (LinearLayout)findViewById(R.id.headpic3);
		headpic4 = (LinearLayout)findViewById(R.id.headpic4);
		uploadHeadPic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The menu and its two listeners are built on the first tap and reused on every
				// later tap.
				if (imageMenu == null) {
					imageMenu = new ImageMenu(HeadSetAndTerminalBindActivity.this);
					// 拍照
					imageMenu.setPhotoListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							imageMenu.dismiss();
							// 加入判断SD卡是否存在
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

								// 目录不存在时，创建目录
								String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
								File bulkPhotoFile = new File(projectPath);
								// Creates the folder when it is absent and marks it through
								// makeNomediaFile; the camera-result and crop paths repeat the
								// same step before writing there.
								if (!bulkPhotoFile.exists()) {
									bulkPhotoFile.mkdirs();
									ImageUtil.makeNomediaFile(bulkPhotoFile);
								}

								// A millisecond timestamp gives each capture a new name, such as
								// 123456789.jpg. Because EXTRA_OUTPUT is set, the camera writes
								// the full image to that file, so the request-code-4 branch reads
								// the file instead of the intent data.
								photoName = System.currentTimeMillis() + ".jpg";
								Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startCamera.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(projectPath, photoName)));
								startActivityForResult(startCamera, 4);

							} else {
								showShortToast(R.string.toast_no_mcard);
							}
						}
					});

					// 从本地相册选择
					imageMenu.setLocalListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							imageMenu.dismiss();
							// A gallery pick returns under request code 3, and onActivityResult
							// turns its content URI into a file path.
							Intent intent = new Intent();
							/* 开启Pictures画面Type设定为image */
							intent.setType("image/*");
							/* 使用Intent.ACTION_GET_CONTENT这个Action */
							intent.setAction(Intent.ACTION_GET_CONTENT);
							/* 取得相片后返回本画面 */
							startActivityForResult(intent, 3);
						}
					});
				}

				imageMenu.show(findViewById(R.id.mainlayout));

			}
		});
		
		headpic1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns early only when no custom avatar is set and preset 1 is already current,
				// so re-tapping the shown preset sends nothing. With a custom avatar, every preset
				// can be chosen, including the current number. For example, headPic "1" with
				// customHeadPic "" gives !(false || false), which returns.
				if(!(customHeadPic.length() > 0 || !"1".equals(headPic)))return;
				updateHeadPic("1");
			}
		});
		headpic2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!(customHeadPic.length() > 0 || !"2".equals(headPic)))return;
				updateHeadPic("2");
			}
		});
		headpic3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!(customHeadPic.length() > 0 || !"3".equals(headPic)))return;
				updateHeadPic("3");
			}
		});
		headpic4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!(customHeadPic.length() > 0 || !"4".equals(headPic)))return;
				updateHeadPic("4");
			}
		});
		
		// Both extras are read before onCreate returns, so the click guards above always see them.
		// A non-empty custom avatar takes precedence over the preset number.
		headPic = getIntent().getStringExtra("headPic");
		customHeadPic = getIntent().getStringExtra("customHeadPic");
		if(customHeadPic.length() > 0){
			ImageUtil.setStudentHeadPic(headpic, customHeadPic, ((ABDApplication) getApplication()).getToken_2(HeadSetAndTerminalBindActivity.this), this,true);
		}else{
			setHeadPic(headPic);
		}
		
		tAddLayout= (LinearLayout)findViewById(R.id.tAddLayout);
		m1AddLayout= (LinearLayout)findViewById(R.id.m1AddLayout);
		// Only the device-number form is visible at start; the tAdd button shows that same form
		// again.
		tAddLayout.setVisibility(View.VISIBLE);
		m1AddLayout.setVisibility(View.GONE);
		
		terminalLoginPasswdET = (EditText)findViewById(R.id.terminalLoginPasswd);
		m1TerminalLoginNameET = (EditText)findViewById(R.id.m1TerminalLoginName);
		m1TerminalLoginPasswdET = (EditText)findViewById(R.id.m1TerminalLoginPasswd);
		
		findViewById(R.id.tAdd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tAddLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Container that initPage clears and refills with one row per device or per unbound
		// student.
		btLayout = (LinearLayout)findViewById(R.id.btLayout);
		findViewById(R.id.tsave).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text of terminalLoginPasswdET is sent as the imei with bind type "1". An
				// empty or whitespace-only entry stops with a toast before any request is made.
				String imei = terminalLoginPasswdET.getText().toString().trim();
				if(imei.length() < 1){
					showShortToast("请输入设备号");
					return;
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				terminalBind("1", imei, "", "");
			}
		});
		
		findViewById(R.id.m1save).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String loginName = m1TerminalLoginNameET.getText().toString().trim();
				if(loginName.length() < 1){
					showShortToast("请输入注册账号");
					return;
				}
				String loginPasswd = m1TerminalLoginPasswdET.getText().toString().trim();
				if(loginPasswd.length() < 1){
					showShortToast("请输入注册密码");
					return;
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				// Type "2" binds by account name; the trimmed password is passed through
				// MD5Util.MD5 before sending, and imei is left empty.
				terminalBind("2", "", loginName, MD5Util.MD5(loginPasswd));
			}
		});
		
		// Loads the current students and devices once on creation. If that request fails, the list
		// stays empty.
		getTerminalInfo();
	}
	
	/**
	 * Asks for confirmation, then posts the chosen preset number. The local avatar changes only
	 * after the server reports success, through setHeadPic, which also clears customHeadPic.
	 */
	private void updateHeadPic(final String headPic){
		final TDAlertDialog dlg = new TDAlertDialog(this, "确认设置为孩子头像吗？");

		dlg.setSubmitListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(HeadSetAndTerminalBindActivity.this);
				String url = "https://www.parentapp.example/app/parent/parent.app";
				paramsMap.put("s", "updateHeadPic");
				paramsMap.put("headPic", headPic);
				new GKHttp(HeadSetAndTerminalBindActivity.this).requestReJSONObjectAsync(url, false, 1, paramsMap,
						new GKHttp.AsyncCallBack<JSONObject>() {
							public void onHttpReturn(JSONObject result) {
								if (result == null) {
									showShortToast(R.string.toast_http_fail2);
								} else {
									if (HttpReturnJsonUtil.isSuccess(result)) {
										showShortToast("头像设置成功");
										// Sets the result code that the launching screen receives
										// when this one finishes.
										HeadSetAndTerminalBindActivity.this.setResult(MenuActivity.RESULT_CODE_VERIFY_LOGIN);
										setHeadPic(headPic);
									} else {
										showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
									}
								}
							}
						});
				// The dialog closes right after the request starts, without waiting for the reply,
				// which arrives later in onHttpReturn.
				dlg.dismiss();
			}
		});

		dlg.setTitleTxt("设置为孩子头像");
		dlg.show();
	}
	
	/**
	 * Shows the preset picture for "2", "3" or "4" and falls back to picture 1 for anything else,
	 * null included, setting headPic to "1" in that case. Clearing customHeadPic makes the preset
	 * click guards compare only headPic from then on.
	 */
	private void setHeadPic(String headPic){
		this.headPic = headPic;
		customHeadPic = "";
		if ("2".equals(headPic)) {
			headpic.setImageResource(R.drawable.headpic2);
		} else if ("3".equals(headPic)) {
			headpic.setImageResource(R.drawable.headpic3);
		}else if ("4".equals(headPic)) {
			headpic.setImageResource(R.drawable.headpic4);
		} else {
			headpic.setImageResource(R.drawable.headpic1);
			this.headPic = "1";
		}
	}
	
	private LinearLayout btLayout;
	/**
	 * Type "1" binds by device number and type "2" by account name and hashed password; the fields
	 * a type does not use are sent as empty strings. On success the reply goes to initPage, which
	 * also clears the three input fields.
	 */
	private void terminalBind(String type, String imei, String loginName, String loginPasswd) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "terminalbind");
		paramsMap.put("j", "j");
		paramsMap.put("type", type);
		paramsMap.put("imei", imei);
		paramsMap.put("loginName", loginName);
		paramsMap.put("loginPasswd", loginPasswd);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("设备添加成功");
						HeadSetAndTerminalBindActivity.this.setResult(MenuActivity.RESULT_CODE_VERIFY_LOGIN);
						// initPage errors are caught here. A reply without the student or terminal
						// array still shows the success toast but leaves the previous rows in
						// place.
						try {
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	/**
	 * Removes the account's link to a device, identified by the phoneId captured in that
	 * terminal's row.
	 */
	private void terminalUnBind(String phoneId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "terminalunbind");
		paramsMap.put("j", "j");
		paramsMap.put("phoneId", phoneId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("设备删除成功");
						HeadSetAndTerminalBindActivity.this.setResult(MenuActivity.RESULT_CODE_VERIFY_LOGIN);
						try {
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * Binds a student to a new device number. initPage's bind dialog calls it with an empty
	 * parentsTerminalId and type "2", and the reply refreshes the list.
	 */
	private void stBind(String studentId, String parentsTerminalId, String newImei, String type) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "stbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		paramsMap.put("parentsTerminalId", parentsTerminalId);
		paramsMap.put("newImei", newImei);
		paramsMap.put("type", type);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("更换设备成功！");
						HeadSetAndTerminalBindActivity.this.setResult(MenuActivity.RESULT_CODE_VERIFY_LOGIN);
						try {
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * Detaches a student from its device; the relieve button of a terminal row calls it with the
	 * student id matched by imei.
	 */
	private void stUnBind(String studentId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "stunbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("孩子手机设备关系解除成功");
						HeadSetAndTerminalBindActivity.this.setResult(MenuActivity.RESULT_CODE_VERIFY_LOGIN);
						try {
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * Links a student to an rfidId and refreshes the list from the reply. Unlike the device calls,
	 * success here, and in srUnBind, does not set the activity result.
	 */
	private void srBind(String studentId, String rfidId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "srbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		paramsMap.put("rfidId", rfidId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("孩子考勤卡关系绑定成功");
						try {
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	private void srUnBind(String studentId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "srunbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("孩子考勤卡关系解除成功");
						try {
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the current lists quietly: a null or failed reply shows no toast and leaves the
	 * screen as it is.
	 */
	private void getTerminalInfo() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "terminalinfo");
		paramsMap.put("j", "j");
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if (result != null) {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						try {
							initPage(result);
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

	
	
	/**
	 * Rebuilds the device list. It adds one row per student with no device, each offering only a
	 * bind button, then one row per terminal, labelled with the matching student's name or the
	 * default name 宝贝. Both arrays are read before the container is cleared, so a reply without
	 * them throws and the old rows stay. A missing field inside an entry throws partway through
	 * and leaves a partial list.
	 */
	private void initPage(JSONObject result) throws JSONException {
		JSONArray stuJa = result.getJSONArray("student");
		Log.i("stuJa---",stuJa+"");
		JSONArray ptJa = result.getJSONArray("terminal");
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		btLayout.removeAllViews();
		
		// Clears both bind forms so that a refresh after a successful bind leaves no entered
		// device number or credentials behind.
		terminalLoginPasswdET.setText("");
		m1TerminalLoginNameET.setText("");
		m1TerminalLoginPasswdET.setText("");
		List<String> bindedTerminalId = new ArrayList<String>();
		List<TerminalBindListBox> tbList = new ArrayList<TerminalBindListBox>();
		//未绑定设备的学生
		int stuLength = stuJa.length();
		for(int i = 0;i < stuLength;i ++){
			JSONObject stuJo = stuJa.getJSONObject(i);
			String terminalId= stuJo.getString("terminalId");
			
				String imei = stuJo.getString("imei");
                String name = stuJo.getString("name");
                String rfidId = stuJo.getString("rfidId");
                String sv = stuJo.getString("sv");
                boolean rfidIdCanDel = stuJo.getBoolean("rfidIdCanDel");
                
                String stuId  = stuJo.getString("id");
				
				// An empty terminalId marks a student without a device. Its row hides unbind and
				// relieve with INVISIBLE, which keeps their space, so the rows stay aligned with
				// the terminal rows below.
				if(terminalId.length() == 0){
					LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.terminalshow_item, null);
					((TextView)ll.findViewById(R.id.txt1)).setText(name);
					ll.findViewById(R.id.unbind).setVisibility(View.INVISIBLE);
					ll.findViewById(R.id.relieve).setVisibility(View.INVISIBLE);
					Button bt_bind = (Button) ll.findViewById(R.id.bind);
					bt_bind.setVisibility(View.VISIBLE);
					bt_bind.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog receives this row's own loop-local stuId, captured per
							// row, not the field. stBind then uses the sid that the dialog hands
							// to submit.
							BindTermianlDialog dialog = new BindTermianlDialog(HeadSetAndTerminalBindActivity.this, stuId, "") {
								
								@Override
								public void submit(String newImei, String sid, String ppid) {
									stBind(sid, "", newImei, "2");
									dismiss();
								}
							};
							dialog.show();
						}
					});
					btLayout.addView(ll);
					Log.i("name---",name);
				}
		}
		List<String[]> terminalChooseList = new ArrayList<String[]>();
		
		
		int ptLength = ptJa.length();
		for(int i = 0;i < ptLength;i ++){
			JSONObject ptJo = ptJa.getJSONObject(i);
			Log.i("ptJo--",ptJo+"");
			String terminalId = ptJo.getString("terminalId");
			String imei = ptJo.getString("imei");
			String id = ptJo.getString("id");
			String name = "宝贝";
			// Matches the terminal to a student by equal imei. The inner loop does not stop at the
			// first hit, so if several students share the imei the last one wins: terminal imei A
			// with students [X:A, Y:A] shows Y.
			stuId = "";
			int stuCount = stuJa.length();
			for(int j = 0;j < stuCount;j ++){
				JSONObject stuJo = stuJa.getJSONObject(j);
				Log.i("ptJo--stuJo",ptJo+"");
				String stuImei = stuJo.getString("imei");
				String stuName = stuJo.getString("name");
				if(stuImei.equals(imei)){
					name = stuName;
					stuId = stuJo.getString("id");
				}
			}
			String softVersion = ptJo.getString("softVersion");
			String sv = ptJo.getString("sv");
			
			LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.terminalshow_item, null);
			Button bt_relieve = (Button) ll.findViewById(R.id.relieve);
			// A terminal with no matching student keeps the default name, so it hides relieve with
			// GONE and shows unbind instead.
			if(name.equals("宝贝")){
				bt_relieve.setVisibility(View.GONE);
				ll.findViewById(R.id.unbind).setVisibility(View.VISIBLE);
			}
			
			// Copied into a final local because the stuId field is overwritten on the next
			// iteration, while the click runs later and needs this row's id.
			final String relieveStudentId = stuId;
			bt_relieve.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ConfirmDialog dlg = new ConfirmDialog(HeadSetAndTerminalBindActivity.this, "若解除设备， 孩子跟设备没有任何的关系，确定吗？");
					dlg.setTitleTxt("提示");
					
					dlg.setSubmitListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							stUnBind(relieveStudentId);
							dlg.dismiss();
						}
					});
					dlg.setCancelListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
			});
			
			((TextView)ll.findViewById(R.id.txt1)).setText(name);
			((TextView)ll.findViewById(R.id.txt2)).setText(imei);

			// Captured per row: phoneId is what terminalUnBind sends, while id goes into the
			// choice entry as parentsTerminalId.
			final String parentsTerminalId = ptJo.getString("id");
			final String phoneId = ptJo.getString("phoneId");
			((Button)ll.findViewById(R.id.unbind)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ConfirmDialog dlg = new ConfirmDialog(HeadSetAndTerminalBindActivity.this, "若解绑，你将解除与该设备的所有关系，确定吗？");
					dlg.setTitleTxt("提示");
					dlg.setSubmitListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							terminalUnBind(phoneId);
							dlg.dismiss();
						}
					});
					dlg.setCancelListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
			});
			btLayout.addView(ll);
			
			//得到设备列表
			if(!bindedTerminalId.contains(terminalId)){
				// Each terminal not listed in bindedTerminalId becomes an entry in the order
				// {imei, id, softVersion, terminalId, sv}.
				terminalChooseList.add(new String[]{imei, parentsTerminalId, softVersion, terminalId, sv});
			}
		}
		
		for(TerminalBindListBox box : tbList){
			box.setAdapterList(terminalChooseList);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 3 is a gallery pick. The content URI is resolved to a file path and loaded through
		// getPhotoZoomSuitableBitmap before cropping; a null bitmap ends the flow without a
		// message.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			Bitmap image = ImageUtil.getPhotoZoomSuitableBitmap(ImageUtil.getImagePathFromLocal(HeadSetAndTerminalBindActivity.this, data.getData()));
			if (image != null) {
				startPhotoZoom(image);
			}
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			// 加入判断SD卡是否存在
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
				File bulkPhotoFile = new File(projectPath);
				if (!bulkPhotoFile.exists()) {
					bulkPhotoFile.mkdirs();
					ImageUtil.makeNomediaFile(bulkPhotoFile);
				}
				// Rebuilds the path the camera was told to write to, which is why photoName must
				// survive recreation.
				String path = projectPath + "/" + photoName;
				Bitmap image = ImageUtil.getPhotoZoomSuitableBitmap(path);
				if (image != null) {
					startPhotoZoom(image);
				}
			} else {
				showShortToast(R.string.toast_no_mcard);
			}

		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			// The crop result arrives either as a bitmap in the "data" extra, which return-data
			// asked for, or, when there are no extras, as a URI read through the content resolver.
			Bitmap bm = null;
			if (data.getExtras() == null) {
				try {
					bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
				} catch (Exception e) {
					bm = null;
				}
			} else {
				bm = (Bitmap) data.getExtras().getParcelable("data");
			}
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// 目录不存在时，创建目录
				String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
				final File bulkPhotoFile = new File(projectPath);
				if (!bulkPhotoFile.exists()) {
					bulkPhotoFile.mkdirs();
					ImageUtil.makeNomediaFile(bulkPhotoFile);
				}
				try {
					// 保存相片
					final File tempUpload = new File(projectPath, System.currentTimeMillis() + ".jpg");
					FileOutputStream baos = new FileOutputStream(tempUpload);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					baos.close();
					uploadHeadPic(tempUpload);
				} catch (Exception e) {
				}

			} else {
				showShortToast(R.string.toast_no_mcard);
				return;
			}
		} 
	}

	/**
	 * Uploads the file as the "pic" part, with the token in the query string instead of the
	 * parameter map. On success, the server's fileName becomes customHeadPic, the avatar is drawn
	 * from the local file using the screen's densityDpi, and the file is copied under that name
	 * into a second folder.
	 */
	private void uploadHeadPic(final File file) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		String url = "https://www.parentapp.example/app/parent/parent.app?s=uploadHeadPic&token="+((ABDApplication)getApplication()).getToken_2(HeadSetAndTerminalBindActivity.this);
		new GKHttp(HeadSetAndTerminalBindActivity.this).requestFileReJSONObjectAsync(url, 1, paramsMap, "pic",
				file, HeadSetAndTerminalBindActivity.this, new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {// 复制照片到正确的目录。
						if (result != null) {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								try {
									setResult(MenuActivity.RESULT_CODE_VERIFY_LOGIN);
									customHeadPic = result.getString("fileName");
									headpic.setImageBitmap(ImageUtil.getTerminalHeadPicBitmap(file, getResources().getDisplayMetrics().densityDpi));
									ImageUtil.copyPicTo(file, "/belteZa/shp", customHeadPic);
								} catch (Exception e) {
								}
							}
						}
					}
				});
	}
	
	/**
	 * Writes the bitmap to a temporary JPEG because the crop action takes a file URI. It then asks
	 * for a 1:1 crop at 70 by 70 pixels, returned inline under request code 5.
	 */
	private void startPhotoZoom(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 目录不存在时，创建目录
			String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
			File bulkPhotoFile = new File(projectPath);
			if (!bulkPhotoFile.exists()) {
				bulkPhotoFile.mkdirs();
				ImageUtil.makeNomediaFile(bulkPhotoFile);
			}
			try {
				// 保存相片

				File tempUpload = new File(projectPath, System.currentTimeMillis() + ".jpg");
				FileOutputStream baos = new FileOutputStream(tempUpload);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.close();
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(tempUpload), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 70);
				intent.putExtra("outputY", 70);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 5);
			} catch (Exception e) {
			}

		} else {
			showShortToast(R.string.toast_no_mcard);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves photoName so that the camera branch can still find the captured file after the
		// activity is recreated.
		outState.putString("photoName", photoName);
	}
}
