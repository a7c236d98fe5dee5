/*
 * Shows a student's exam results for one course at a time. onCreate sets up the header and starts
 * queryCourseInfo. That response fills the class name and the course picker list, selects the
 * first course, and calls queryExamInfo for it. Picking another course in ExamChooseMenu stores
 * its id in courseId and queries again only when the id differs. Each exam response replaces the
 * rows in examInfoLayout with one inflated item per exam, showing name, time, score, a remark
 * derived from the rank, and the max score.
 */
package com.belteZa.main;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.ExamChooseMenu;
import com.belteZa.widget.ShortSelectTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试成绩
 */
public class ExamInfoActivity extends WaitDialogActivity {

	private String TAG = "ExamInfoActivity";
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private LinearLayout examInfoLayout;
	private ProgressBar waitingPB;
	private TextView refreshTV;

	/**
	 * Menu data handed to ExamChooseMenu. It has one inner list per course, each holding a single
	 * {name, id} pair, in the order the server sends them. It is filled by showCourseInfo.
	 */
	private List<List<String[]>> courseInfo = new ArrayList<List<String[]>>();
	private ShortSelectTextView courseNameckTV;
	/**
	 * Scale factor read from the launching intent, default 1.0. It scales the menu's -30 offset,
	 * so with 1.5 the offset becomes Math.round(-45.0) = -45.
	 */
	private float ratio;
	/**
	 * Id of the course whose exams are shown. showCourseInfo sets it to the first course, the menu
	 * changes it, and it is sent as the courseId request parameter.
	 */
	private String courseId;

	private TextView banjiNameTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.examinfo);
		ratio = getIntent().getFloatExtra("ratio", 1.0f);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("考试成绩");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		examInfoLayout = (LinearLayout) findViewById(R.id.examInfoLayout);

		// The request runs asynchronously, and its callback writes to banjiNameTV and
		// courseNameckTV, which are assigned just below.
		queryCourseInfo();


		banjiNameTV = (TextView) findViewById(R.id.banjiName);
		courseNameckTV = (ShortSelectTextView) findViewById(R.id.course_name);
		courseNameckTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh menu is built over courseInfo on every click and shown at the course
				// label with the scaled offset.
				new ExamChooseMenu(ExamInfoActivity.this, courseInfo) {
					@Override
					public void onPosClick(String name, String id) {
						courseNameckTV.setText(name);
						// Reselecting the course already shown skips the network call, though the
						// label above is still rewritten.
						if(!courseId.equals(id)){
							courseId = id;
							queryExamInfo();
						}
						this.dismiss();
					}
				}.show(findViewById(R.id.course_name), Math.round(-30 * ratio));
			}
		});
	}


	/**
	 * 请求课程信息
	 */
	private void queryCourseInfo() {
		// Starts from the application's token map and adds the service name under key s. Both
		// queries in this class hit the same endpoint and differ only by s.
		Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "getBanjiCourses");
		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.schoolapp.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null or unsuccessful result leaves the screen unchanged. Any exception from
				// showCourseInfo is swallowed, so a missing field leaves the picker as far as it
				// got.
				if (result != null) {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						try {
							Log.i(TAG, result + "");
							showCourseInfo(result);
						} catch (Exception ignored) {
						}
					} else {
						if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
						}
					}
				}
			}
		});
	}

	/**
	 * 查询考试成绩
	 */
	private void queryExamInfo() {
		Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "getStudentExamRank");
		// courseId comes from showCourseInfo or from the menu selection.
		paramsMap.put("courseId",courseId);
		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.schoolapp.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null) {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						try {
							Log.i(TAG, result + "");
							showExamInfo(result);
						} catch (Exception ignored) {
						}
					} else {
						if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
						}
					}
				}
			}
		});
	}

	private void showExamInfo(JSONObject result) throws JSONException {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		JSONArray exams = result.getJSONArray("exams");
		Log.i("exams---",""+exams);
		final int count = exams.length();
		// exams is read before this clear. A response without that key therefore throws first and
		// keeps the previous course's rows, while an empty array clears the list.
		examInfoLayout.removeAllViews();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				JSONObject exam = exams.getJSONObject(i);
				String name = exam.getString("examName");
				String time = exam.getString("examTime");
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.examinfo_item, null);

				TextView tv_name = (TextView) itemView.findViewById(R.id.tv_exam_name);
				tv_name.setText(name);
				TextView tv_time = (TextView) itemView.findViewById(R.id.tv_exam_time);
				tv_time.setText(time);

				TextView tv_score = (TextView) itemView.findViewById(R.id.tv_exam_score);
				tv_score.setText(exam.getString("score"));

				int rank = exam.getInt("rank");

				// Rank maps to a remark by band: 3 gives 优, 8 gives 良, and 25 gives 一般. A rank of
				// 31, 0, or anything negative falls through to 努力.
				String rankRemark;

				//优：1-5名
				//良：6-10名
				//一般：11-30名
				//努力：其余

				if(rank >= 1 && rank <= 5){
					rankRemark = "优";
				}else if(rank >= 6 && rank <= 10){
					rankRemark = "良";
				}else if (rank >= 11 && rank <= 30){
					rankRemark = "一般";
				}else{
					rankRemark = "努力";
				}

				TextView tv_score_remark = (TextView) itemView.findViewById(R.id.tv_exam_score_remark);
				tv_score_remark.setText(rankRemark);

				TextView tv_score_max = (TextView) itemView.findViewById(R.id.tv_exam_max_score);
				tv_score_max.setText(exam.getString("maxScore"));

				examInfoLayout.addView(itemView);
			}
		}
	}


	private void showCourseInfo(JSONObject result) throws JSONException {
		JSONArray courses = result.getJSONArray("courses");
		String banji = result.getString("banji");
		banjiNameTV.setText(banji);
		final int count = courses.length();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				JSONObject course = courses.getJSONObject(i);
				// Each course gets its own inner list at index i, matching the nested shape
				// ExamChooseMenu takes.
				courseInfo.add(i, new ArrayList<String[]>());
				String name = course.getString("courseName");
				String id = course.getString("courseid");
				// The first course becomes the default selection, shown on the label and stored so
				// queryExamInfo has an id.
				if (i == 0) {
					courseNameckTV.setText(name);
					courseId = id;
				}
				courseInfo.get(i).add(new String[]{name, id});
			}
			// Exams are requested only when at least one course exists; with none, the exam list
			// stays empty.
			queryExamInfo();
		}
	}
}
