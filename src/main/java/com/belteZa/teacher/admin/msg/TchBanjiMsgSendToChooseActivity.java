/*
 * Lets a teacher pick one or more classes from a list fetched from the server and hands the picks
 * back to the calling screen. onCreate wires the header, the confirm button and the retry text,
 * then calls queryBanjis. queryBanjis shows the waiting panel, requests the class list
 * asynchronously and, on success, parses each entry into an id/name pair for initBanjiChoose.
 * initBanjiChoose builds one row per class; a row click toggles its check icon and adds or removes
 * an "id-name" string in toIds, the selection shared with the confirm button. The confirm button
 * returns toIds under the "ids" extra and finishes the activity.
 */
package com.belteZa.teacher.admin.msg;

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
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TchBanjiMsgSendToChooseActivity extends WaitDialogActivity {

	/**
	 * Selected classes as "id-name" strings in click order, filled and emptied by row clicks and
	 * returned as the activity result.
	 */
	private ArrayList<String> toIds=new ArrayList<String>();
	//----------------------------------常用控件
	private LinearLayout waitingLL=null,showLayout=null;
	private ABDApplication app=null;
	
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private LinearLayout chooseLayout=null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.t_msgsendtochoose);
        
    	app=(ABDApplication)getApplication();
        //----------------------初始化组件--------------------------------
        TextView headtitle=(TextView)findViewById(R.id.headtitle);
        headtitle.setText(R.string.title_name);
        headtitle.setGravity(Gravity.LEFT|Gravity.CENTER);
        ImageView headback=(ImageView)findViewById(R.id.headback);headback.setVisibility(View.VISIBLE);
    	headback.setOnClickListener(new OnClickListener() {		
    		@Override
    		public void onClick(View v) {
    			onBackPressed();	
    		}
    	});
    	TextView headtitle2=(TextView)findViewById(R.id.headtitle2);
        headtitle2.setText("添加通知班级");
        Button headbutton2=(Button)findViewById(R.id.headbutton2);
        headbutton2.setText("确定");
        headbutton2.setVisibility(View.VISIBLE);
        headbutton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection keeps the screen open with a toast instead of returning an
				// empty list.
				if(toIds.size()<1){
					showShortToast("请选择收信人");
				}else{
					Intent data=new Intent();
					data.putStringArrayListExtra("ids", toIds);
					// The result code is taken from TchBanjiMsgSendActivity, and the selection
					// travels in the "ids" string-list extra.
					setResult(TchBanjiMsgSendActivity.RESULT_CODE_CHOOSE, data);
					finish();
				}
			}
		});
        
        waitingLL=(LinearLayout)findViewById(R.id.waitingLayout);
        showLayout=(LinearLayout)findViewById(R.id.showLayout);
        
        refreshTV=(TextView)findViewById(R.id.waitingFailText);
        waitingPB=(ProgressBar)findViewById(R.id.statusWaiting);
        
        refreshTV.setText("点击屏幕　重新加载");
        // Tapping the failure text reruns the whole query, which first resets the panels to the
        // loading state.
        refreshTV.setOnClickListener(new OnClickListener() {
        	public void onClick(View paramView) {
              queryBanjis();
        	} 
        });
        
        chooseLayout=(LinearLayout)findViewById(R.id.chooseLayout);
        
        queryBanjis();
    }
    
	/**
	 * 查询班级
	 */
	private void queryBanjis(){
		// Each call shows the spinner and hides both the list and the retry text, so a retry
		// starts from the same state as the first load.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		Map<String,String> paramsMap=app.getJsonTokenMap(TchBanjiMsgSendToChooseActivity.this);
		paramsMap.put("s", "queryAllBanji");
		new GKHttp(TchBanjiMsgSendToChooseActivity.this).requestReJSONObjectAsync("https://www.homeschool.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result and a non-success reply end the same way: spinner hidden, retry
				// text shown.
				if(result==null){//	网络等原因
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						waitingLL.setVisibility(View.GONE);
						try{
						// Each element of the "banjis" array becomes a two-item array {id, name},
						// for example {"12", "Class 3"}.
						List<String[]> banjiList=new ArrayList<String[]>();
						JSONArray banjis=result.getJSONArray("banjis");
						int count=banjis.length();
						for(int i=0;i<count;i++){
							JSONObject banji=banjis.getJSONObject(i);
							banjiList.add(new String[]{banji.getString("id"),banji.getString("name")});
						}
						// showLayout becomes visible only after every entry has parsed, because an
						// exception skips both this call and the next line.
						initBanjiChoose(banjiList);
						showLayout.setVisibility(View.VISIBLE);
						}catch(Exception e){}
					}else{
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	private void initBanjiChoose(List<String[]> banjiList){
		LayoutInflater layoutInflater=LayoutInflater.from(this);
		for(final String[] banjiInfo:banjiList){
			LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.t_msgsendtochoose_item, null);
			final String id=banjiInfo[0];
			final String banjiName=banjiInfo[1];
			((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.contact_banji);
			((TextView)itemView.findViewById(R.id.name)).setText(banjiName);
			final ImageView chkIv=(ImageView)itemView.findViewById(R.id.chk);
			// The tag holds the row's checked state: "0" for unchecked, "1" for checked; every row
			// starts unchecked.
			chkIv.setTag("0");
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if("0".equals(chkIv.getTag())){
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						// With id "12" and name "Class 3" the stored entry is "12-Class 3"; the
						// uncheck branch removes that same string.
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
}
