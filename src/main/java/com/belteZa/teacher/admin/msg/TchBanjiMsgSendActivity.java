/*
 * Composes a class notice: the user picks one or more classes in a chooser activity, writes text
 * and submits it to the server. Chosen classes come back through onActivityResult, which fills
 * toIds and adds one removable label per class to the msgto wrap view. toIds and the labels stay
 * in step, because each label's click removes its own id and its own view together. sendMsg checks
 * the content and the selection, joins the ids with commas, prefixes the text, and posts
 * everything asynchronously along with the isNoticeMsg flag.
 */
package com.belteZa.teacher.admin.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.WordWrapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 班级通知
 *
 */
public class TchBanjiMsgSendActivity extends WaitDialogActivity {
    /**
     * The chooser must return this result code for its selection to be used; onActivityResult
     * ignores any other result code.
     */
    public static int RESULT_CODE_CHOOSE = 31;
    private EditText msgcontent;
    private WordWrapView msgto;
    private LinearLayout chkLL;
    private ImageView chkIV;
    private ImageView add;
    /**
     * Holds each selected class id once, in the order it was first chosen; onActivityResult skips
     * ids that are already present.
     */
    private List<String> toIds = new ArrayList<String>(); // 班级id
    /**
     * Sent as isnoticemsg, and either "0" or "1". Each tap on the checkbox row flips it and swaps
     * the checkbox image to match.
     */
    private String isNoticeMsg = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msgsend);

        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
        // The listener returns false, so after the keyboard is hidden the touch still reaches
        // normal handling such as scrolling.
        mainlayout.setOnTouchListener(new View.OnTouchListener() { // 点击时隐藏输入法
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });
        ScrollView scrolllayout = (ScrollView) findViewById(R.id.scrolllayout);
        scrolllayout.setOnTouchListener(new View.OnTouchListener() { // 点击时隐藏输入法
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });
        /**
         * 顶部部分
         */
        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("班级通知");
        headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        chkLL = (LinearLayout) findViewById(R.id.chkLL);
        // The checkbox row starts hidden, so isNoticeMsg stays "0" unless the row is made visible.
        chkLL.setVisibility(View.GONE);
        chkIV = (ImageView) findViewById(R.id.chk);
        chkLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("0".equals(isNoticeMsg)) {
                    chkIV.setImageResource(R.drawable.choose_y);
                    isNoticeMsg = "1";
                } else {
                    chkIV.setImageResource(R.drawable.choose_n);
                    isNoticeMsg = "0";
                }
            }
        });
        msgto = (WordWrapView) findViewById(R.id.msgto);
        msgcontent = (EditText) findViewById(R.id.msgcontent);
        LinearLayout msgtypeLL = (LinearLayout) findViewById(R.id.msgtypeLL);
        msgtypeLL.setVisibility(View.GONE);
        TextView msgtoTxt = (TextView) findViewById(R.id.msgtoTxt);
        msgtoTxt.setText("通知班级");
        add = (ImageView) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(TchBanjiMsgSendActivity.this, TchBanjiMsgSendToChooseActivity.class);
                // The request code 1 is never checked when the result returns; only the result
                // code decides.
                startActivityForResult(i, 1);
            }
        });
        View imgLL = findViewById(R.id.imgLL);
        imgLL.setVisibility(View.GONE);
        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMsg();
            }
        });
    }

    private void sendMsg() {
        // The text is trimmed, so whitespace-only content counts as empty and is rejected.
        String msgcontentS = msgcontent.getText().toString().trim();
        if (msgcontentS.length() < 1) {
            showShortToast("请输入发送内容");
            return;
        }
        if (toIds.size() < 1) {
            showShortToast("请选择通知班级");
            return;
        }
        // The token map from the application is the base, and the service name and notice fields
        // are added on top of it.
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "sendBanjiMsg");
        String paramToId = "";
        // Ids are joined with commas and no trailing separator; for example, ids 3, 7 and 12 give
        // "3,7,12".
        for (String toId : toIds) { // 班级id
            if (paramToId.length() > 0) {
                paramToId += ",";
            }
            paramToId += toId;
        }
        paramsMap.put("banjis", paramToId);
        // The prefix is added after validation, so it can never make an empty message pass the
        // length check.
        msgcontentS = "班级通知：" + msgcontentS;
        paramsMap.put("content", msgcontentS);
        paramsMap.put("isnoticemsg", isNoticeMsg);
        new GKHttp(TchBanjiMsgSendActivity.this).requestReJSONObjectAsync("https://www.app-server.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject response) {
                // A null response is treated as a network failure; a JSON reply that is not a
                // success shows the server's error message instead.
                if (response == null) {
                    TchBanjiMsgSendActivity.this.showShortToast(R.string.toast_http_fail2);
                } else if (HttpReturnJsonUtil.isSuccess(response)) {
                    TchBanjiMsgSendActivity.this.showShortToast("通知发送成功");
                    // Only the text is cleared on success; the chosen classes stay selected for
                    // the next notice.
                    msgcontent.setText("");
                } else {
                    TchBanjiMsgSendActivity.this.showShortToast(HttpReturnJsonUtil.getErrorMsg(response));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_CODE_CHOOSE == resultCode) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Each returned entry is split at its first hyphen, with the id before it and the
            // display name after it. For example, "12-Grade 3-B" gives id "12" and name "Grade
            // 3-B", because later hyphens stay in the name.
            ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
            for (String choseToId : choseToIds) {
                int index = choseToId.indexOf("-");
                final String id = choseToId.substring(0, index);
                String name = choseToId.substring(index + 1);
                // Choosing a class that is already listed adds neither a second id nor a second
                // label.
                if (!toIds.contains(id)) {
                    toIds.add(id);
                    final TextView textview = (TextView) layoutInflater.inflate(R.layout.t_msgsendto_item, null);
                    textview.setText(name);
                    textview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a label removes that class, unless it is the last label in
                            // msgto. Once any class has been added, at least one always stays
                            // selected.
                            if (msgto.getChildCount() <= 1) {
                                showShortToast("至少保留一个班级");
                            } else {
                                toIds.remove(id);
                                msgto.removeView(textview);
                            }
                        }
                    });
                    msgto.addView(textview);
                }
            }
        }
    }
}
