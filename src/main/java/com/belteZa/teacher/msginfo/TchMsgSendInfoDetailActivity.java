/*
 * Shows one sent message, using only what the caller put in the Intent: name, msgid, time,
 * content, sendto and pics. It makes no request to load the message. showMsg fills the layout and
 * adds one tappable thumbnail per picture; tapping one opens ImageShowActivity. The delete button
 * opens a confirmation dialog, and confirming calls deleteMsg, which sends an asynchronous delete
 * request. On success it returns the msgid with TchMsgSendInfoActivity.RESULT_CODE_DELETE_INFO so
 * the caller can drop its entry, then finishes.
 */
package com.belteZa.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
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
import com.belteZa.GKHttp.AsyncCallBack;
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

import org.json.JSONObject;

/**
 * 已发送信息的详情
 */
public class TchMsgSendInfoDetailActivity extends WaitDialogActivity {
	
	/**
	 * Read from the "msgid" extra in onCreate before showMsg runs. It is used in picture URLs, as
	 * the id for the image viewer, and as the delete parameter.
	 */
	private String msgId;
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	/**
	 * Container that wraps the thumbnail views onto new lines as they fill the width.
	 */
	private AutoLinefeedLayout imgLL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfodetail);
		
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("已发信息");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("发送给"+this.getIntent().getStringExtra("name")+"的信息");
		
		Button headbutton2 = (Button) findViewById(R.id.delete);
		headbutton2.setText("删除");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				// deleteMsg runs only from the dialog's submit button, so closing the dialog any
				// other way leaves the message as it is.
				final TDAlertDialog dlg = new TDAlertDialog(TchMsgSendInfoDetailActivity.this, "此信息将被删除");
				dlg.setSubmitListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						deleteMsg();
						dlg.dismiss();
					}});
				dlg.setTitleTxt("删除");
				dlg.show();
			}});
		
		// Must be assigned before showMsg, which builds every thumbnail URL from msgId at once.
		msgId=getIntent().getStringExtra("msgid");
		
		waitingLL=(LinearLayout) this.findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout) this.findViewById(R.id.showLayout);
		
		refreshTV=(TextView) this.findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar) this.findViewById(R.id.statusWaiting);
		
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}});
		
		showMsg();
	}
	
	private void showMsg(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		waitingLL.setVisibility(View.GONE);
		
		// The "time" extra must be a decimal string of epoch milliseconds; Long.valueOf throws
		// NumberFormatException if it is missing or not numeric.
		Timestamp time=new Timestamp(Long.valueOf(this.getIntent().getStringExtra("time")));
		((TextView)this.findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView)this.findViewById(R.id.msg)).setText(this.getIntent().getStringExtra("content"));
		((TextView)this.findViewById(R.id.sendto)).setText("接收人："+this.getIntent().getStringExtra("sendto"));
		imgLL=(AutoLinefeedLayout) this.findViewById(R.id.imgLL);
		
		// Picture file names are joined by "|". For example, "a.jpg|b.jpg" yields two thumbnails.
		// A null or empty value leaves imgLL as the layout defines it.
		String pics=this.getIntent().getStringExtra("pics");
		if(pics!=null && pics.length()>0){
			imgLL.setVisibility(View.VISIBLE);
			// split takes a regex, so the pipe is escaped; an unescaped "|" matches the empty
			// string and would split between every character.
			String[] picArray=pics.split("\\|");
			for(final String pic : picArray){
				final String picThumbnail=StringConstant.getMsgPicThumbnailName(pic);
				View view=LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);
				ImageView iv=(ImageView) view.findViewById(R.id.img);
				// The remote URL is built from the picture type, the application's token, the
				// message id and the file name; the thumbnail is drawn from it or from the derived
				// thumbnail name.
				String url=StringConstant.getMsgPicUrl(StringConstant.PIC_TYPE_TEACHER_SEND_MSG, ((ABDApplication) this.getApplication()).getToken_2(this), msgId, pic, "1");
				ImageUtil.setMsgPicThumbnail(iv, picThumbnail, this, true, url);
				view.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i=new Intent();
						// The viewer is told the picture is remote and identifies it by type,
						// message id and file name, not by URL.
						i.putExtra("local", false);
						i.putExtra("type", StringConstant.PIC_TYPE_TEACHER_SEND_MSG);
						i.putExtra("id", msgId);
						i.putExtra("filename", pic);
						i.setClass(TchMsgSendInfoDetailActivity.this, ImageShowActivity.class);
						startActivity(i);
					}});
				
				imgLL.addView(view);
			}
		}
		
		showLayout.setVisibility(View.VISIBLE);
	}
	
	private void deleteMsg(){
		// The application's token map carries the login parameters. "s" selects the server action,
		// and "msgids" here holds this single message's id.
		Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgids", msgId);
		
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means the request itself failed; the screen stays open so the user
				// can retry.
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
					return;
				}
				if(HttpReturnJsonUtil.isSuccess(result)){
					
					showShortToast("信息删除成功");
					// The msgid goes back to the caller so it can remove the matching list entry.
					Intent data = new Intent();
					data.putExtra("msgid", msgId);
					setResult(TchMsgSendInfoActivity.RESULT_CODE_DELETE_INFO, data);
					finish();
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}

}
