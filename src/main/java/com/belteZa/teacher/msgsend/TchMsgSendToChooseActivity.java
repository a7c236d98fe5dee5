/*
 * Lets the user tick recipients and returns them to the calling activity. The "totype" extra picks
 * the list: 1, the default, lists students by parent name, fetched once over HTTP and cached in
 * the application object; 2 lists the entries of app.getMbanji() and app.getNbanji() with no
 * request. Every row click toggles its check image and adds or removes an "id-name" string in
 * toIds. The confirm button rejects an empty selection; otherwise it returns toIds under "ids"
 * with TchMsgSendActivity.RESULT_CODE_CHOOSE and finishes.
 */
package com.belteZa.teacher.msgsend;

import android.content.Context;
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
import com.belteZa.app.ActivityAlert;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择通讯人
 *
 */
public class TchMsgSendToChooseActivity extends WaitDialogActivity{
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private LinearLayout showLayout;
	private LinearLayout chooseLayout;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msgsendtochoose);
		// Must run before queryContacts or the init methods, which all read app.
		app=(ABDApplication)this.getApplication();
		
		//标题栏
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("信息");
		headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		ImageView headback=(ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView headtitle2=(TextView)findViewById(R.id.headtitle2);
		headtitle2.setText("添加收信人");
		final Button headbutton2=(Button)findViewById(R.id.headbutton2);
		headbutton2.setText("确定");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty selection only shows a toast, and the screen stays open.
				if(toIds.size()<1){
					showShortToast("请选择收信人");
				}else{
					final Intent data = new Intent();
					// Each entry is "id-name", so id 12 with name A gives "12-A".
					data.putStringArrayListExtra("ids", toIds);
					setResult(TchMsgSendActivity.RESULT_CODE_CHOOSE, data);
					finish();
				}
			}
		});
		
		// With no extra the value is 1. Any value other than 1 or 2 loads no list and leaves the
		// layout's initial visibility unchanged.
		toType=getIntent().getIntExtra("totype", 1);
		//等待状态
		waitingLL=(LinearLayout)findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout)findViewById(R.id.showLayout);
		refreshTV=(TextView)findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// The retry text appears only after a failed load, and tapping it repeats the whole query.
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryContacts();
			}
		});
		
		chooseLayout=(LinearLayout)findViewById(R.id.chooseLayout);
		if(toType==1){
			queryContacts();
		}else if(toType==2){
			// Mode 2 needs no network, so the waiting layout is hidden at once.
			waitingLL.setVisibility(View.GONE);
			initBanjiChoose();
			showLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 查询
	 */
	private void queryContacts(){
		// Resets to the loading state before a cached or fetched list is shown.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		// The request is sent only when the application holds no student list; otherwise the
		// cached list is used directly.
		if(app.getStudents()==null){
			Map<String, String> paramsMap=app.getJsonTokenMap(this);
			// Joins the first element of each array, from getMbanji then getNbanji, with commas.
			// Lists [["3",..],["7",..]] and [["9",..]] give "3,7,9".
			String ids="";
			for(String[] mbanjis:app.getMbanji()){
				if(ids.length()>0){
					ids+=",";
				}
				ids+=mbanjis[0];
			}
			for(String[] mbanjis:app.getNbanji()){
				if(ids.length()>0){
					ids+=",";
				}
				ids+=mbanjis[0];
			}
			paramsMap.put("s", "queryStudents");
			paramsMap.put("banjiIds", ids);
			Context context=TchMsgSendToChooseActivity.this;
			// The callback gets null on a failed request, a JSON object reported as failed, or a
			// successful one to parse.
			new GKHttp((ActivityAlert) context).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject re) {
					// Null hides the spinner and shows the retry text.
					if(re==null){
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}else if(HttpReturnJsonUtil.isSuccess(re)){
						// On success the waiting layout is hidden before parsing starts.
						waitingLL.setVisibility(View.GONE);
						try{
							List<String[]> studentsList=new ArrayList<String[]>();
							JSONArray students=re.getJSONArray("students");
							int l=students.length();
							for(int i=0;i<l;i++){
								JSONObject student=students.getJSONObject(i);
								// Each student object is read as id, parentName and parentPhone,
								// stored in that order as a String[].
								String id=student.getString("id");
								String parentName=student.getString("parentName");
								String parentPhone=student.getString("parentPhone");
								studentsList.add(new String[]{id,parentName,parentPhone});
							}
							// Caching here means later openings take the else branch and send no
							// request.
							app.setStudents(studentsList);
							initStudentChoose();
							showLayout.setVisibility(View.VISIBLE);
						}catch(Exception ex){}
					}else{
						// A failure reported by the server is handled the same as a null response.
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}
				}
			});
		}else{
			// Cached path: builds rows straight from app.getStudents().
			waitingLL.setVisibility(View.GONE);
			initStudentChoose();
			showLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 收信人类别
	 */
	private int toType=1;
	/**
	 * Selected entries as "id-name" strings, filled and emptied by the row click handlers and
	 * returned by the confirm button.
	 */
	private ArrayList<String> toIds=new ArrayList<String>();
	
	/**
	 * 学生选择
	 */
	private void initStudentChoose(){
		// Adds one row per cached student array, labelled with element 1 (parent name).
		LayoutInflater layoutInflater=LayoutInflater.from(this);
		for(String[] pair:app.getStudents()){
			final LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.t_msgsendtochoose_item, null);
			final String id=pair[0];
			final String parentName=pair[1];
			ImageView iconIv=(ImageView)itemView.findViewById(R.id.icon);
			iconIv.setImageResource(R.drawable.contact_student);
			TextView nameTv=(TextView)itemView.findViewById(R.id.name);
			nameTv.setText(parentName);
			final ImageView chkIv=(ImageView)itemView.findViewById(R.id.chk);
			// The tag holds the row's only selection state: "0" unticked, "1" ticked.
			chkIv.setTag("0");
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String chk=(String)chkIv.getTag();
					if("0".equals(chk)){
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						// The tag toggle stops one row from adding its string twice.
						toIds.add(id+"-"+parentName);
					}else{
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						// remove(Object) drops the first equal string, which undoes this row's
						// earlier add.
						toIds.remove(id+"-"+parentName);
					}
				}
			});
			chooseLayout.addView(itemView);
		}
	}
	
	/**
	 * 班级选择
	 */
	private void initBanjiChoose(){
		// Builds rows from getMbanji, then from getNbanji. Each shows element 1 as its label and
		// has the same tick toggle as student rows.
		LayoutInflater layoutInflater=LayoutInflater.from(this);
		for(String[] pair:app.getMbanji()){
			final LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.t_msgsendtochoose_item, null);
			final String id=pair[0];
			final String banjiName=pair[1];
			ImageView iconIv=(ImageView)itemView.findViewById(R.id.icon);
			iconIv.setImageResource(R.drawable.contact_banji);
			TextView nameTv=(TextView)itemView.findViewById(R.id.name);
			nameTv.setText(banjiName);
			final ImageView chkIv=(ImageView)itemView.findViewById(R.id.chk);
			chkIv.setTag("0");
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String chk=(String)chkIv.getTag();
					if("0".equals(chk)){
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						toIds.add(id+"-"+banjiName);
					}else{
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						toIds.remove(id+"-"+banjiName);
					}
				}
			});
			chooseLayout.addView(itemView);
		}
		// Same row building as the loop above, over the second list.
		for(String[] pair:app.getNbanji()){
			final LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.t_msgsendtochoose_item, null);
			final String id=pair[0];
			final String banjiName=pair[1];
			ImageView iconIv=(ImageView)itemView.findViewById(R.id.icon);
			iconIv.setImageResource(R.drawable.contact_banji);
			TextView nameTv=(TextView)itemView.findViewById(R.id.name);
			nameTv.setText(banjiName);
			final ImageView chkIv=(ImageView)itemView.findViewById(R.id.chk);
			chkIv.setTag("0");
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String chk=(String)chkIv.getTag();
					if("0".equals(chk)){
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						toIds.add(id+"-"+banjiName);
					}else{
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						toIds.remove(id+"-"+banjiName);
					}
				}
			});
			chooseLayout.addView(itemView);
		}
	}
	
	/**
	 * Application object, cast in onCreate and shared by every method here.
	 */
	private ABDApplication app;
}
