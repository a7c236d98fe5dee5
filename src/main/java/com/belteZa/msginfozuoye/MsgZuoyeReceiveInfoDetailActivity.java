/*
 * Shows one received message built entirely from the launching Intent's extras: sender name, a
 * millisecond timestamp string, text content and a pipe-separated list of picture names. onCreate
 * sets up the header buttons, reads msgId, then calls showMsg to fill the views, and calls readMsg
 * to report the message as read unless the "isread" extra is 1. Reply opens MsgSendActivity
 * addressed back to the sender. Delete asks for confirmation, then deleteMsg posts a request and,
 * on success, returns the id with RESULT_CODE_DELETE and finishes.
 */
package com.belteZa.msginfozuoye;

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
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.msgsend.MsgSendActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

public class MsgZuoyeReceiveInfoDetailActivity extends WaitDialogActivity {
	/**
	 * Taken from the "msgid" extra in onCreate before showMsg, readMsg or deleteMsg run, since all
	 * three put it into picture URLs or request parameters.
	 */
	private String msgId;
	private LinearLayout waitingLL, showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;

	private AutoLinefeedLayout imgLL;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfodetail);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("已收信息");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);

		final String teacherName = getIntent().getStringExtra("name");
		final String teacherid = getIntent().getStringExtra("teacherid");
		// Defaults to 1 when the extra is absent, and is passed on unchanged to MsgSendActivity so
		// the reply carries the same type.
		final int msgType = getIntent().getIntExtra("msgtype", 1);

		headtitle2.setText(teacherName + "发来的信息");

		Button headbutton2 = (Button) findViewById(R.id.headbutton2_1);
		headbutton2.setText("回复");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("toname", teacherName);
				i.putExtra("toid", teacherid);
				i.putExtra("msgtype", msgType);
				i.setClass(MsgZuoyeReceiveInfoDetailActivity.this, MsgSendActivity.class);
				startActivity(i);
			}
		});

		Button headbutton2_1 = (Button) findViewById(R.id.delete);
		headbutton2_1.setText("删除");
		headbutton2_1.setVisibility(View.VISIBLE);
		headbutton2_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final TDAlertDialog dlg = new TDAlertDialog(
						MsgZuoyeReceiveInfoDetailActivity.this, "此信息将被删除");
				// deleteMsg only starts an asynchronous request, so the dialog is dismissed at
				// once and the outcome is reported later by the request callback.
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteMsg();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
			}
		});

		// Both buttons stay hidden unless the caller sets the flags to true; reply uses INVISIBLE,
		// which keeps its space in the header, while delete uses GONE.
		if (!getIntent().getBooleanExtra("canreply", false)) {
			headbutton2.setVisibility(View.INVISIBLE);
		}
		if (!getIntent().getBooleanExtra("candelete", false)) {
			headbutton2_1.setVisibility(View.GONE);
		}

		msgId = getIntent().getStringExtra("msgid");

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			}
		});
		((TextView) findViewById(R.id.sendto)).setVisibility(View.GONE);

		// Must follow the assignment of msgId and the waiting views, because showMsg reads both.
		showMsg();

		// "isread" defaults to 0, so a caller that omits it also triggers the read report.
		if (getIntent().getIntExtra("isread", 0) != 1) {
			readMsg();
		}
	}

	private void showMsg() {
		// Everything shown comes from extras, so the waiting layout ends up hidden and showLayout
		// is revealed at the end of this same call.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);

		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.GONE);

		// The "time" extra must be a decimal string of epoch milliseconds; Long.valueOf throws
		// NumberFormatException if it is missing or not numeric.
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra(
				"time")));
		((TextView) findViewById(R.id.time)).setText(DateUtil
				.formatTimestampToStr1(time));

		((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra(
				"content"));

		imgLL = (AutoLinefeedLayout) findViewById(R.id.imgLL);
		String pics = getIntent().getStringExtra("pics");
		if (pics != null && pics.length() > 0) {
			imgLL.setVisibility(View.VISIBLE);
			// split takes a regex, so the pipe is escaped; for example "a.jpg|b.jpg" gives two
			// entries and two thumbnail views, while "a.jpg|" gives one, since trailing empty
			// strings are dropped.
			final String[] picArray = pics.split("\\|");
			for (int i = 0; i < picArray.length; i++) {
				final String pic = picArray[i];
				String picThumbnail = StringConstant
						.getMsgPicThumbnailName(pic);

				final View view = LayoutInflater.from(this).inflate(
						R.layout.msg_img_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.img);
				// The URL includes the application's token, the message id and the full picture
				// name, while the thumbnail name derived above is what gets passed separately to
				// ImageUtil.
				String url = StringConstant.getMsgPicUrl(
						StringConstant.PIC_TYPE_PARENT_REC_MSG,
						((ABDApplication) getApplication()).getToken_2(this),
						msgId, pic, "1");
				ImageUtil.setMsgPicThumbnail(imageView, picThumbnail, this,
						true, url);

				// A tap opens ImageShowActivity with the full file name, not the thumbnail name,
				// and "local" set to false, together with the message id and picture type.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent();
						i.putExtra("local", false);
						i.putExtra("type",
								StringConstant.PIC_TYPE_PARENT_REC_MSG);
						i.putExtra("id", msgId);
						i.putExtra("filename", pic);

						i.setClass(MsgZuoyeReceiveInfoDetailActivity.this,
								ImageShowActivity.class);
						startActivity(i);
					}
				});

				// showMsg runs only once, from onCreate, so views are appended to imgLL without
				// clearing it first.
				imgLL.addView(view);
			}
		}
		showLayout.setVisibility(View.VISIBLE);
	}

	private void readMsg() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		// The callback ignores the reply, so a failed read report is neither retried nor shown to
		// the user.
		paramsMap.put("s", "readRecMsg");
		paramsMap.put("msgid", msgId);
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.school-home.example/app/parent/parent.app", false,
				0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject obj) {
					}
				});
	}

	private void deleteMsg() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		paramsMap.put("s", "delRecMsg");
		paramsMap.put("msgid", msgId);
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.school-home.example/app/parent/parent.app", false,
				1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject obj) {
						// A null result means the request itself failed; the user sees a generic
						// toast and the screen stays open.
						if (obj == null) {
							MsgZuoyeReceiveInfoDetailActivity.this
									.showShortToast(R.string.toast_http_fail2);

						} else if (HttpReturnJsonUtil.isSuccess(obj)) {
							MsgZuoyeReceiveInfoDetailActivity.this
									.showShortToast("信息删除成功！");
							Intent data = new Intent();
							data.putExtra("msgid", msgId);
							// Hands the deleted id back to the activity that started this one for
							// a result, and only on a successful reply.
							setResult(MsgZuoyeReceiveInfoActivity.RESULT_CODE_DELETE, data);

							finish();

						} else {
							MsgZuoyeReceiveInfoDetailActivity.this
									.showShortToast(HttpReturnJsonUtil
											.getErrorMsg(obj));
						}
					}
				});
	}
}
