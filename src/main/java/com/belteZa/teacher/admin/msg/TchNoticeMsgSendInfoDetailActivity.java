/*
 * Shows one sent notice using only the extras the list screen passes (name, msgid, time, content),
 * without a network fetch, and lets the teacher delete it. Delete asks for confirmation, then
 * posts deleteSchoolNotice for this msgid. On success it returns RESULT_CODE_DELETE with the msgid
 * so the list can drop the row, and then closes.
 */
package com.belteZa.teacher.admin.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

/**
 * 已发通知详情
 *
 */
public class TchNoticeMsgSendInfoDetailActivity extends WaitDialogActivity{

	/**
	 * The msgid extra; it is sent as msgids when deleting.
	 */
	private String msgId;
	
	private LinearLayout waitingLL, showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfodetail);

		//初始化导航栏的标题
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("已发信息");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		//初始化导航栏的返回
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("老师通知："+getIntent().getStringExtra("name"));
		Button headbutton2 = (Button) findViewById(R.id.delete);
		headbutton2.setText("删除");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(TchNoticeMsgSendInfoDetailActivity.this , 
						"此信息将被删除");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes as soon as the request starts; the outcome arrives
						// later as a toast or by this screen closing.
						deleteMsg();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
			}
		});
		msgId = getIntent().getStringExtra("msgid");

		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
        refreshTV = (TextView)findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        // The retry text does nothing here, because the content comes from the intent rather than
        // from a request.
        refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        showMsg();
	}
	
	private void showMsg(){
		// The waiting layout is shown and then hidden again within this call, so the net effect is
		// that only the content layout becomes visible.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		
    	refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.GONE);
        
		// The time extra must be epoch milliseconds as a string, or Long.valueOf throws
		// NumberFormatException.
		java.sql.Timestamp time = new java.sql.Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
		((TextView)findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView)findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
		((TextView)findViewById(R.id.sendto)).setVisibility(View.GONE);

        showLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 异步删除通知
	 */
	private void deleteMsg(){
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteSchoolNotice");
		paramsMap.put("msgids", msgId);
		GKHttp httpUtils = new GKHttp(this);
		httpUtils.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				} else if(HttpReturnJsonUtil.isSuccess(result)){
					showShortToast("通知删除成功");
					
					Intent intent = new Intent();
					intent.putExtra("msgid", msgId);
					// TchNoticeMsgSendInfoActivity.onTabActivityResult matches this result code
					// and msgid to remove the row.
					setResult(TchNoticeMsgSendInfoActivity.RESULT_CODE_DELETE, intent);
					// The screen closes only on success; on failure it stays open and shows the
					// error toast.
					finish();
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
}
