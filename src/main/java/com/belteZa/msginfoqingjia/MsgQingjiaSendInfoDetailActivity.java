/*
 * Shows one message the user has sent. It first fills the screen from the launching intent (time,
 * text, read-status HTML and picture names), then asks the server for fresh read status and
 * replaces the recipients text. The delete button asks for confirmation and then posts a delete
 * request. On success it returns RESULT_CODE_DELETE with the msgid and finishes. msgId comes from
 * the intent and is used in picture URLs, both requests and both results. newReasSt is set only by
 * readMsg's callback and is read by onBackPressed to decide whether to return
 * RESULT_CODE_NEW_READST.
 */
package com.belteZa.msginfoqingjia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgQingjiaSendInfoDetailActivity extends WaitDialogActivity{
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private AutoLinefeedLayout imgLL;
	/**
	 * Raw JSON text of the server's read-status array. It stays null until readMsg succeeds, so
	 * back press returns a result only after a successful refresh.
	 */
	private String newReasSt;
	/**
	 * Taken from the "msgid" extra.
	 */
	private String msgId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msginfodetail);

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("已发信息");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER);

		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("发送给"+getIntent().getStringExtra("name")+"的信息");
		Button headbutton2 = (Button) findViewById(R.id.delete);
		headbutton2.setText("删除");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// confirmation dialog before deleting
				final TDAlertDialog dlg = new TDAlertDialog(
						MsgQingjiaSendInfoDetailActivity.this, "此信息将被删除");
				// The delete request runs only when the dialog's submit button is pressed. The
				// dialog is dismissed right after the asynchronous request starts, without waiting
				// for its reply.
				dlg.setSubmitListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteMsg();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
			}
		});
		
		this.msgId = getIntent().getStringExtra("msgid");
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// showMsg renders the intent data right away. readMsg's reply later overwrites the sendto
		// text with server data.
		showMsg();
		readMsg();
	}
	private void showMsg() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.GONE);

		// The "time" extra must be a decimal millisecond string. Long.valueOf throws
		// NumberFormatException on null or non-numeric text.
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
		((TextView)findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView)findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
		((TextView)findViewById(R.id.sendto)).setText(Html.fromHtml(getIntent().getStringExtra("readst")));
		
		imgLL = (AutoLinefeedLayout)findViewById(R.id.imgLL);
		
		// picture file names are separated by '|'
		String pics = getIntent().getStringExtra("pics");
		if (pics != null && pics.length() > 0){
			imgLL.setVisibility(View.VISIBLE);
			// The pipe is escaped because split takes a regex. For example, "a.jpg|b.jpg" gives
			// two tiles. Trailing empty pieces are dropped by split.
			for (final String pic : pics.split("\\|")){
				String picThumbnail = StringConstant.getMsgPicThumbnailName(pic);
				View view = LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.img);
				// The full-picture URL is built from the token, message id, file name and a "1"
				// argument. It is handed to the loader together with the thumbnail name.
				String url = 
					StringConstant.getMsgPicUrl(StringConstant.PIC_TYPE_PARENT_SEND_MSG, 
							((ABDApplication)getApplication()).getToken_2(MsgQingjiaSendInfoDetailActivity.this),
							msgId, pic, "1");
				ImageUtil.setMsgPicThumbnail(imageView, picThumbnail, this, true, url);

				// Each tile opens ImageShowActivity with local=false plus the picture type,
				// message id and file name, not a file path.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("local", false);
						i.putExtra("type", StringConstant.PIC_TYPE_PARENT_SEND_MSG);
						i.putExtra("id", msgId);
						i.putExtra("filename", pic);
						i.setClass(MsgQingjiaSendInfoDetailActivity.this, ImageShowActivity.class);
						MsgQingjiaSendInfoDetailActivity.this.startActivity(i);
					}
				});
				imgLL.addView(view);
			}			
		}
		
		showLayout.setVisibility(View.VISIBLE);
	}
	
	private void readMsg(){
		// The map comes prefilled with token parameters. The "s" entry selects the server action,
		// here reading the sent message's status.
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "readSendMsg");
		paramsMap.put("msgid", this.msgId);
		
		GKHttp gkHttp= new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 
				0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){

			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null){
				}else if (result == null){
				}else if (HttpReturnJsonUtil.isSuccess(result)){					
					try {
						// Expects detail.readst to be an array of objects with "tnamer" and
						// "read". Each entry becomes "tnamer  read", and entries are joined by
						// <br/>. For example, two entries give "A  x<br/>B  y", which renders as
						// two lines.
						JSONArray ja = result.getJSONObject("detail").getJSONArray("readst");
						// The raw array text is stored before the entries are parsed. So newReasSt
						// is set even if a later entry lacks a field and the loop throws.
						newReasSt = ja.toString();
						String readst = "";
						for (int i = 0, l = ja.length(); i < l; i++){
							JSONObject jo1 = ja.getJSONObject(i);
							if (i > 0) readst += "<br/>";
							readst += jo1.getString("tnamer") + "  " + jo1.getString("read");
						}
						TextView sendto = (TextView)MsgQingjiaSendInfoDetailActivity.this.findViewById(R.id.sendto);
						sendto.setText(Html.fromHtml(readst));
					} catch (Exception e){
					}
				}
			}});
	}
	private void deleteMsg(){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgid", this.msgId);
		
		GKHttp gkHttp= new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 
				1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){

			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result is treated as a network failure. A non-null result that is not a
				// success shows the server's error message.
				if (result == null){
					showShortToast(R.string.toast_http_fail2);
				}else if (HttpReturnJsonUtil.isSuccess(result)){					
					showShortToast("信息删除成功");
					Intent data = new Intent();
					data.putExtra("msgid", MsgQingjiaSendInfoDetailActivity.this.msgId);
					// The result is set before finish so the caller receives the delete code
					// together with the msgid.
					MsgQingjiaSendInfoDetailActivity.this.setResult(
							MsgQingjiaSendInfoActivity.RESULT_CODE_DELETE, data);
					MsgQingjiaSendInfoDetailActivity.this.finish();
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}});
	}
	@Override
	public void onBackPressed(){
		// Returns the refreshed status only when readMsg stored one. Otherwise no result is set
		// here.
		if (newReasSt != null){
			Intent data = new Intent();
			data.putExtra("msgid", msgId);
			data.putExtra("newreasst", newReasSt);
			this.setResult(MsgQingjiaSendInfoActivity.RESULT_CODE_NEW_READST, data);
		}
		// setResult runs before super.onBackPressed so the result is in place before the activity
		// closes.
		super.onBackPressed();
	}
}
