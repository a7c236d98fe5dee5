package com.belteZa.msginfo;

import android.os.Bundle;

import com.belteZa.main.MenuActivity;

/**
 * 老师点评：收到的点评与已发的反馈，作为菜单直接打开的页面（返回即关闭）
 */
public class MsgInfoTeaReviewsTabActivity extends MsgInfoTabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(MenuActivity.RESULT_CODE_FINISH_REVIEWS);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
