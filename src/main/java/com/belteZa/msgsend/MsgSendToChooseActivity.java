/*
 * Lets the user pick message recipients from a teacher list fetched from the server, and returns
 * the picks to the calling screen. onCreate sets up the header, the confirm button and the retry
 * text, then calls queryTeachers. The request's callback fills teachersList, and initTeacherChoose
 * inflates one toggle row per entry into chooseLayout. Tapping a row flips a "0"/"1" tag on its
 * check image and adds or removes an "id-name" string in toIds. The confirm button returns toIds
 * under the "ids" extra with MsgSendActivity.RESULT_CODE_CHOOSE.
 */
package com.belteZa.msgsend;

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
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgSendToChooseActivity extends WaitDialogActivity {

	/**
	 * Holds one "id-name" string per checked row; for example, tid 12 and tsname abc give
	 * "12-abc". Unchecking builds the same string and removes it, so adds and removes stay
	 * matched.
	 */
	private ArrayList<String> toIds = new ArrayList<String>();

	/**
	 * Each entry is {tid, coursename, tsname}, which is not the order the JSON fields are read in;
	 * initTeacherChoose reads index 0 as the id, 2 as the name and 1 as the course.
	 */
	private List<String[]> teachersList = new ArrayList<String[]>();

	private LinearLayout waitingLL;

	private LinearLayout showLayout;

	private TextView refreshTV;

	private ProgressBar waitingPB;

	private LinearLayout chooseLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msgsendtochoose);

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("信息");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("添加收信人");

		Button headbutton2 = (Button) findViewById(R.id.headbutton2);
		headbutton2.setText("确定");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm is refused while nothing is checked, so a result sent back always
				// carries at least one id.
				if (toIds.size() < 1) {
					showShortToast("请选择收信人");
				} else {
					Intent data = new Intent();
					data.putStringArrayListExtra("ids", toIds);
					setResult(MsgSendActivity.RESULT_CODE_CHOOSE, data);
					finish();
				}
			}
		});

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);

		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		// The retry text is hidden until a request fails; tapping it runs the whole query again.
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryTeachers();
			}
		});

		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);

		queryTeachers();
	}

	/**
	 * Switches to the loading state (waiting layout with spinner, content hidden), then posts the
	 * getTeachers request with the token map; the callback ends in either the list or the retry
	 * state.
	 */
	private void queryTeachers() {

		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "getTeachers");
		
		GKHttp.AsyncCallBack<JSONObject> callback = new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result keeps the waiting layout but swaps the spinner for the retry text.
				if (result == null) {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						JSONArray teachers = result.getJSONArray("teachers");
						// Clearing first keeps a retry from adding the same teachers to the list
						// twice.
						teachersList.clear();
						for (int i = 0, size = teachers.length(); i < size; i++) {
							JSONObject teacher = teachers.getJSONObject(i);
							String teacherId = teacher.getString("tid");
							String teacherSelectName = teacher.getString("tsname");
							String courseName = teacher.getString("coursename");
							teachersList.add(new String[] { teacherId, courseName, teacherSelectName });
						}

						initTeacherChoose();
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						waitingLL.setVisibility(View.VISIBLE);
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}
				} else {
					// A server-reported failure shows the same retry state as a null result.
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
			}
		};

		GKHttp httpGhttp = new GKHttp(this);
		httpGhttp.requestReJSONObjectAsync("https://www.homeschool.example/app/parent/parent.app", false, 0, paramsMap, callback);
	}

	/**
	 * Builds one row per teachersList entry and appends it to chooseLayout; each row's listener
	 * captures its own id and name for the toggle.
	 */
	private void initTeacherChoose() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (String[] item : teachersList) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.msgsendtochoose_item, null);

			final String id = item[0];
			final String teacherSelectName = item[2];
			String courseName = item[1];

			ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
			imageView.setImageResource(R.drawable.contact_teacher);

			TextView nameTV = (TextView) itemView.findViewById(R.id.name);
			nameTV.setText(teacherSelectName);

			TextView courseTV = (TextView) itemView.findViewById(R.id.course);
			courseTV.setText(courseName);

			final ImageView chkIv = (ImageView) itemView.findViewById(R.id.chk);
			// The tag, not the image, decides the toggle: "0" means unchecked and "1" means
			// checked.
			chkIv.setTag("0");
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("0".equals(chkIv.getTag())) {
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						toIds.add(id + "-" + teacherSelectName);
					} else {
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						toIds.remove(id + "-" + teacherSelectName);
					}
				}
			});

			chooseLayout.addView(itemView);
		}
	}
}
