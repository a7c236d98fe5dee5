/*
 * Shows one received message built entirely from Intent extras: sender name, send time, text and a
 * pipe-separated list of picture names. Nothing is fetched to display the content; showMsg fills
 * the views synchronously from those extras. If the message is not yet marked read, opening the
 * screen fires a read request whose reply is ignored. Reply opens the send screen addressed back
 * to the sender. Delete asks for confirmation, posts a delete request, and on success hands the
 * message id back to the caller as an activity result.
 */
package com.belteZa.msginfoqingjia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.msgsendqingjia.MsgQingjiaSendActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

/**
 * 已收消息详细信息界面
 *
 */
public class MsgQingjiaReceiveInfoDetailActivity extends WaitDialogActivity {
	
	// 主layout
	private LinearLayout waitingLL, showLayout;
	// 刷新按钮
	private TextView refreshTV;
	// 等待动画
	private ProgressBar waitingPB;
	// 图片
	private AutoLinefeedLayout imgLL;
	
	// 消息id
	private String msgId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfodetail);
		
		// 标题和返回按钮
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("已收信息");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		final TextView subTitle = (TextView) findViewById(R.id.headtitle2);
		final String teacherName = getIntent().getStringExtra("name");
		final String teacherId = getIntent().getStringExtra("teacherid");
		// Defaults to 1 when the extra is absent, and is forwarded unchanged to the reply screen.
		final int msgType = getIntent().getIntExtra("msgtype", 1);
		subTitle.setText(teacherName + "发来的信息");
		
		final Button replyButton = (Button) findViewById(R.id.headbutton2_1);
		replyButton.setText("回复");
		replyButton.setVisibility(View.VISIBLE);
		replyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The sender of this message becomes the recipient of the reply.
				i.putExtra("toname", teacherName);
				i.putExtra("toid", teacherId);
				i.putExtra("msgtype", msgType);
				i.setClass(MsgQingjiaReceiveInfoDetailActivity.this, MsgQingjiaSendActivity.class);
				startActivity(i);
			}
		});
		
		final Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setText("删除");
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(MsgQingjiaReceiveInfoDetailActivity.this, "此信息将被删除");
				dlg.setSubmitListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The dialog is dismissed at once; deleteMsg returns before the server
						// answers, and the outcome is reported later by its callback.
						deleteMsg();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
				
			}
		});
		
		// 回复按钮和删除按钮显示隐藏
		if (!getIntent().getBooleanExtra("canreply", false))
			replyButton.setVisibility(View.INVISIBLE);
		if (!getIntent().getBooleanExtra("candelete", false))
			deleteButton.setVisibility(View.GONE);
		
		// Must be set before showMsg and readMsg run, because both put it into request parameters
		// and picture URLs.
		msgId = getIntent().getStringExtra("msgid");
		
		// 设置主layout
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		
		// 刷新按钮
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		// 隐藏“发送给”
		((TextView) findViewById(R.id.sendto)).setVisibility(View.GONE);

		showMsg();
		
		// 标记为已读信息
		if (getIntent().getIntExtra("isread", 0) != 1)
			readMsg();
	}
	
	/**
	 * 显示消息内容
	 */
	private void showMsg() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		// The content is already local, so the waiting state shown above is hidden again before
		// this method returns.
		waitingLL.setVisibility(View.GONE);
		// 时间
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
		((TextView) findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		// 具体消息
		((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
		
		// 图片
		imgLL = (AutoLinefeedLayout) findViewById(R.id.imgLL);
		String pics = getIntent().getStringExtra("pics");
		// With null or empty pics, imgLL is never made visible here and no thumbnails are added.
		if (pics != null && pics.length() > 0) {

			imgLL.setVisibility(View.VISIBLE);
			// 消息图片
			final String[] picArray = pics.split("\\|");
			for (final String pic : picArray) {
				String picThumbnail = StringConstant.getMsgPicThumbnailName(pic);
				final View view = LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.img);

				// The URL carries the token, this message id and the original picture name, while
				// the thumbnail name is derived separately from the same picture name.
				String url = StringConstant.getMsgPicUrl(StringConstant.PIC_TYPE_PARENT_REC_MSG, ((ABDApplication) getApplication()).getToken_2(this), msgId, pic, "1");
				// 显示缩略图
				ImageUtil.setMsgPicThumbnail(imageView, picThumbnail, this, true, url);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 传递到显示大图界面
						Intent i = new Intent();
						// The viewer gets the same type, message id and file name used to build
						// this thumbnail's URL, marked as not local.
						i.putExtra("local", false);
						i.putExtra("type", StringConstant.PIC_TYPE_PARENT_REC_MSG);
						i.putExtra("id", msgId);
						i.putExtra("filename", pic);
						i.setClass(MsgQingjiaReceiveInfoDetailActivity.this, ImageShowActivity.class);
						startActivity(i);
					}
				});
				imgLL.addView(view);
			}
		}
		
		showLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 读消息
	 */
	private void readMsg() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "readRecMsg");
		paramsMap.put("msgid", msgId);

		// The callback is empty, so a failed read request leaves no trace on this screen.
		new GKHttp(this).requestReJSONObjectAsync("https://app.school-notice.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			/**
			 * 结果处理
			 */
			@Override
			public void onHttpReturn(JSONObject returnObj) {
			}
		});
	}

	/**
	 * 删除消息
	 */
	private void deleteMsg() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delRecMsg");
		paramsMap.put("msgid", msgId);

		new GKHttp(this).requestReJSONObjectAsync("https://app.school-notice.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			/**
			 * 结果处理
			 */
			@Override
			public void onHttpReturn(JSONObject returnObj) {
				
				// A null result means the request itself failed; otherwise the server reply
				// decides between success and its own error message.
				if (returnObj == null)
					// 提示网络错误
					showShortToast(R.string.toast_http_fail2);
				else {
					// 删除成功
					if (HttpReturnJsonUtil.isSuccess(returnObj)) {
						showShortToast("信息删除成功");
						
						Intent data = new Intent();
						data.putExtra("msgid", msgId);
						// Only on success does the caller receive RESULT_CODE_DELETE with the
						// deleted id before the screen closes; on failure the screen stays open.
						setResult(MsgQingjiaReceiveInfoActivity.RESULT_CODE_DELETE, data);
						finish();
						
					} else
						showShortToast(HttpReturnJsonUtil.getErrorMsg(returnObj));
				}
			}
		});
	}

}
