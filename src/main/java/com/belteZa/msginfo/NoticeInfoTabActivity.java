package com.belteZa.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.main.MaipuMainActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tab with four notice categories. A red mark is shown for each category that still has a key in
 * noticeTypeMap.
 */
public class NoticeInfoTabActivity extends WaitDialogActivity {
	/**
	 * Result code that makes this tab redraw its red marks. The request code 5 used below has the
	 * same value but is not checked.
	 */
	public static  int RESULT_MSG = 5;
	private LinearLayout notice_1;
	private LinearLayout notice_2;
	private LinearLayout notice_3;
	private LinearLayout notice_4;
	private MaipuMainActivity.MainTabListener mainTabListener;
	private String menuParentsTerminalId;
	private String menuStudentId;
	private TabHost tabHost;
    public String noticeType = "";
	/**
	 * Replaced in onCreate by the main activity's map object. Removals here therefore change that
	 * shared map.
	 */
	private Map<String,String> noticeTypeMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticeinfotab);
		mainTabListener = (MaipuMainActivity.MainTabListener) getIntent().getSerializableExtra("listener");
		menuParentsTerminalId = getIntent().getStringExtra("menuParentsTerminalId");
		menuStudentId = getIntent().getStringExtra("menuStudentId");
		// Static reference so other code can reach setCurrentRedTab; cleared in onBackPressed.
		ABDApplication.noticeInfoTabActivity = NoticeInfoTabActivity.this;
		noticeType = ABDApplication.maipuMainActivity.noticeType;
		noticeTypeMap = ABDApplication.maipuMainActivity.noticeTypeMap;
		final boolean isstudent = getIntent().getBooleanExtra("isstudent",
				false);

		TextView tip_1 = (TextView) findViewById(R.id.tip_1);
		TextView tip_2 = (TextView) findViewById(R.id.tip_2);
		TextView tip_3 = (TextView) findViewById(R.id.tip_3);
		TextView tip_4 = (TextView) findViewById(R.id.tip_4);
		// A null terminal id also counts as non-empty here, so the tips are hidden.
		if (!"".equals(menuParentsTerminalId)){
			tip_1.setVisibility(View.GONE);
			tip_2.setVisibility(View.GONE);
			tip_3.setVisibility(View.GONE);
			tip_4.setVisibility(View.GONE);
		}
		Log.i("noticeType-----onCreate", noticeType);
		Log.i("noticeType-----onCreate", "" + noticeTypeMap);
		// Key mapping: "7" marks tab 1, "6" or "2" mark tab 3, "4" marks tab 4; no key marks tab
		// 2. Marks are only turned on here, never off.
		if (noticeTypeMap.size() > 0) {
			for(String s:noticeTypeMap.keySet()) {
				if (s.equals("7")) {
					((TextView) findViewById(R.id.tip_info_1)).setText("您有最新通知！");
					findViewById(R.id.red_1).setVisibility(View.VISIBLE);
				} else if (s.equals("6") || s.equals("2")) {
					Log.i("noticeType-----通知1", noticeType);
					((TextView) findViewById(R.id.tip_info_3)).setText("您有最新通知！");
					findViewById(R.id.red_3).setVisibility(View.VISIBLE);
				} else if (s.equals("4")) {
					((TextView) findViewById(R.id.tip_info_4)).setText("您有最新通知！");
					findViewById(R.id.red_4).setVisibility(View.VISIBLE);
				}
			}
		}

		notice_1 = (LinearLayout) findViewById(R.id.notice_1);
		notice_2 = (LinearLayout) findViewById(R.id.notice_2);
		notice_3 = (LinearLayout) findViewById(R.id.notice_3);
		notice_4 = (LinearLayout) findViewById(R.id.notice_4);
		notice_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The student check comes first, then the terminal-id check; a null terminal id
				// passes.
				if (!isstudent) {
					showShortToast(R.string.st_disabled);
				} else if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					// The key is removed before launching so the mark is not re-shown on return.
					noticeTypeMap.remove("7");
					Intent intent = new Intent(NoticeInfoTabActivity.this,
							MsgReceiveInfoActivity.class);
					intent.putExtra("title", "学校通知");
					intent.putExtra("type", "7");
					startActivityForResult(intent, 5);
				}
			}
		});
		notice_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isstudent) {
					showShortToast(R.string.st_disabled);
				} else if("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					Intent intent = new Intent(NoticeInfoTabActivity.this,
							MsgReceiveInfoActivity.class);
					intent.putExtra("title", "年级通知");
					intent.putExtra("type", "9");
					// Grade notices are started without a result, so returning from them triggers
					// no redraw.
					startActivity(intent);
				}
			}
		});
		notice_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isstudent) {
					showShortToast(R.string.st_disabled);
				} else if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					// Tab 3 covers types 2 and 6. Each pending one is removed and its stored read
					// time is set to now.
					if(noticeTypeMap.containsKey("2")){
						noticeTypeMap.remove("2");
						StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(
								NoticeInfoTabActivity.this);
						StudentNewMsg studentNewMsg = studentNewMsgDB.select(menuStudentId, 2);
						studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), new Date().getTime());

					}
					if(noticeTypeMap.containsKey("6")){
						noticeTypeMap.remove("6");
						StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(
								NoticeInfoTabActivity.this);
						StudentNewMsg studentNewMsg = studentNewMsgDB.select(menuStudentId, 6);
						studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), new Date().getTime());

					}
					Intent intent = new Intent(NoticeInfoTabActivity.this,
							MsgReceiveInfoActivity.class);
					intent.putExtra("title", "班级通知");
					intent.putExtra("type", "6");
					startActivityForResult(intent, 5);
				}
			}
		});
		notice_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isstudent) {
					showShortToast(R.string.st_disabled);
				} else if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					noticeTypeMap.remove("4");
					Intent intent = new Intent(NoticeInfoTabActivity.this,
							MsgReceiveInfoActivity.class);
					intent.putExtra("title", "其他通知");
					intent.putExtra("type", "4");
					startActivityForResult(intent, 5);
				}
			}
		});
	}
	/**
	 * Only turns marks on; an empty or unknown type leaves them as they are.
	 */
	public void setCurrentRedTab(String type) {
		this.noticeType = type;
		if(!"".equals(noticeType)) {
			if (noticeType.equals("7")) {
				((TextView) findViewById(R.id.tip_info_1)).setText("您有最新通知！");
				findViewById(R.id.red_1).setVisibility(View.VISIBLE);
			} else if (noticeType.equals("6") || noticeType.equals("2")) {
				((TextView) findViewById(R.id.tip_info_3)).setText("您有最新通知！");
				findViewById(R.id.red_3).setVisibility(View.VISIBLE);
			} else if (noticeType.equals("4")) {
				((TextView) findViewById(R.id.tip_info_4)).setText("您有最新通知！");
				findViewById(R.id.red_4).setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onBackPressed() {
		ABDApplication.noticeInfoTabActivity = null;
		Log.i("noticeType--onBackPress", noticeType);
		// Back is handled by the hosting parent activity.
		getParent().onBackPressed();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any child returning RESULT_MSG triggers the redraw, whatever the request code.
		if(RESULT_MSG ==resultCode){
			retResult();
		}
	}

	private void retResult() {
		((TextView) findViewById(R.id.tip_info_1)).setText("暂无任何通知");
		findViewById(R.id.red_1).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tip_info_3)).setText("暂无任何通知");
		findViewById(R.id.red_3).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tip_info_4)).setText("暂无任何通知");
		findViewById(R.id.red_4).setVisibility(View.GONE);
		Log.i("noticeType--进-", "返回了" + noticeTypeMap);
		if (noticeTypeMap.size() > 0) {
			for(String s:noticeTypeMap.keySet()) {
				if (s.equals("7")) {
					((TextView) findViewById(R.id.tip_info_1)).setText("您有最新通知！");
					findViewById(R.id.red_1).setVisibility(View.VISIBLE);
				} else if (s.equals("6") || s.equals("2")) {
					((TextView) findViewById(R.id.tip_info_3)).setText("您有最新通知！");
					findViewById(R.id.red_3).setVisibility(View.VISIBLE);
				} else if (s.equals("4")) {
					((TextView) findViewById(R.id.tip_info_4)).setText("您有最新通知！");
					findViewById(R.id.red_4).setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@Override
	protected void onPause() {
		// Leaving the tab clears the main activity's pending notice type and red flag.
		ABDApplication.maipuMainActivity.noticeType = "";
		ABDApplication.maipuMainActivity.showNoticeRed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i("noticeType-----onResume", noticeType);
		Log.i("noticeType-----onResume", "" + noticeTypeMap);
		if (noticeTypeMap.size() > 0) {
			for(String s:noticeTypeMap.keySet()) {
				if (s.equals("7")) {
					((TextView) findViewById(R.id.tip_info_1)).setText("您有最新通知！");
					findViewById(R.id.red_1).setVisibility(View.VISIBLE);
				} else if (s.equals("6") || s.equals("2")) {
					Log.i("noticeType-----通知1", noticeType);
					((TextView) findViewById(R.id.tip_info_3)).setText("您有最新通知！");
					findViewById(R.id.red_3).setVisibility(View.VISIBLE);
				} else if (s.equals("4")) {
					((TextView) findViewById(R.id.tip_info_4)).setText("您有最新通知！");
					findViewById(R.id.red_4).setVisibility(View.VISIBLE);
				}
			}
		}
		super.onResume();
	}
}
