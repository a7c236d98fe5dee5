/*
 * Shows one sent class notice built from the intent extras the list screen fills (name, msgid,
 * time, content, sendto) and lets the teacher delete it. Deleting asks for confirmation, then
 * sends delSendBanjiMsg with the msgid. On success it returns RESULT_CODE_DELETE with the msgid
 * and finishes, so the list screen removes the same row. On failure it shows the server's message
 * and keeps the screen open.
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

public class TchBanjiMsgSendInfoDetailActivity extends WaitDialogActivity{
	
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private String msgId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfodetail);
		
		TextView headtitle = (TextView)findViewById(R.id.headtitle);
		headtitle.setText("已发信息");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		
		ImageView headback = (ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				TchBanjiMsgSendInfoDetailActivity.this.onBackPressed();
			}});
		
		TextView headtitle2 = (TextView)findViewById(R.id.headtitle2);
		headtitle2.setText("发送给" + getIntent().getStringExtra("name") + "的通知");
		
		Button headbutton2 = (Button)findViewById(R.id.delete);
		headbutton2.setText("删除");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				//确认删除对话框
				final TDAlertDialog dlg = new TDAlertDialog(TchBanjiMsgSendInfoDetailActivity.this, "此信息将被删除");
				dlg.setSubmitListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The request is sent before dismiss, so the dialog closes without waiting
						// for the reply.
						deleteMsg();
						dlg.dismiss();
					}});
				dlg.setTitleTxt("删除");
				dlg.show();
			}});
		
		// Read once here and used by deleteMsg, both for the request and for the returned result.
		msgId = getIntent().getStringExtra("msgid");
		
		waitingLL = (LinearLayout) this.findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) this.findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		showMsg();
	}
	
	/**
	 * Nothing is fetched: the spinner is shown and hidden at once because every field comes from
	 * the intent.
	 */
	private void showMsg(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		waitingLL.setVisibility(View.GONE);
		
		// The "time" extra must be a millisecond count in decimal text; Long.valueOf throws if it
		// is missing or not numeric, and the exception leaves onCreate.
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
		((TextView)findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView)findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
		((TextView)findViewById(R.id.sendto)).setText("通知班级：" + getIntent().getStringExtra("sendto"));
		
		showLayout.setVisibility(View.VISIBLE);
	}
	
	private void deleteMsg(){
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(TchBanjiMsgSendInfoDetailActivity.this);
		paramsMap.put("s", "delSendBanjiMsg");
		paramsMap.put("msgids", msgId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.schoolhome.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}
				else if(HttpReturnJsonUtil.isSuccess(result)){
					showShortToast("通知删除成功");
					//通知列表页删除条目
					Intent data = new Intent();
					data.putExtra("msgid", msgId);
					// Used as the result code, which the list screen checks before reading
					// "msgid".
					setResult(TchBanjiMsgSendInfoActivity.RESULT_CODE_DELETE, data);
					finish();
				}
				else{
					//如果删除失败就显示后台返回信息
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}});
	}
}
