package com.belteZa.msginfozuoye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;
import com.belteZa.main.MenuActivity;

import java.io.Serializable;

/**
 * 作业
 */
public class MsgInfoZuoyeTabActivity extends WaitDialogTabActivity {
	private TabHost tabHost;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msginfotab);
        setResult(MenuActivity.RESULT_CODE_FINISH_ZUOYE);

        TextView headtitleTV = (TextView) findViewById(R.id.headtitle);
        headtitleTV.setText("作业");
        headtitleTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MsgInfoZuoyeTabActivity.this.onBackPressed();
            }
        });

		tabHost = getTabHost();
		tabHost.clearAllTabs();
		TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.tabheader, null);
		tv.setText("作业");
		tabHost.addTab(tabHost.newTabSpec("receive").setIndicator(tv)
				.setContent(new Intent(this, MsgZuoyeReceiveInfoActivity.class)));
		tabHost.setCurrentTab(0);
    }

	/**
	 * 详情页的结果交给当前的Tab
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity instanceof TabOnActivityResultListener) {
			((TabOnActivityResultListener) activity).onTabActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 回调接口
	 */
	public interface TabOnActivityResultListener extends Serializable{
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
}
