package com.belteZa.msginfo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.main.MenuActivity;

/**
 * 老师点评：收到的点评与已发的反馈，作为菜单直接打开的页面（返回即关闭）
 */
public class MsgInfoTeaReviewsTabActivity extends MsgInfoTabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(MenuActivity.RESULT_CODE_FINISH_REVIEWS);

        findViewById(R.id.headview).setVisibility(View.VISIBLE);
        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText(getIntent().getStringExtra("title"));
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
