/*
 * Lets a teacher edit an existing school WIFI entry using the same layout as the add screen. It
 * fills the form from intent extras: the record id, the fixed name-prefix parts, the stored name
 * suffix, the address, the remark and the attendance/alarm flags. The name field shows the prefix
 * followed by the stored name, and a TextWatcher keeps the user from cutting into the prefix.
 * editWifi strips the prefix, validates the name suffix and the address, and posts them with the
 * updateSchoolWifiSet action and the id. The screen closes only when the server reports success.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TchWifiEditActivity extends WaitDialogActivity {
    private EditText name;
    private EditText wifi_dec;
    private EditText wifi_remark;
    private Button submit;
    private android.widget.ImageView icon_alarm;
    private android.widget.ImageView icon_kaoqin;
    private String id;
    private String isAttence;
    private String isAlarm;
    private String wifiStartName;//wifi考勤名称前半段（到第一个“_”）
    private String wifiMidName;//wifi考勤名称“_”的下一个到下一个“_”
    private int nameLen;//wifi名称固定前缀的长度

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.t_wifiedit);

        //触摸空白，收起键盘
        ((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on ACTION_DOWN and returns false, so the layout's normal
                // touch handling still runs.
                if(event.getAction () == MotionEvent.ACTION_DOWN){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
                return false;
            }
        });
        ((ScrollView) findViewById(R.id.scrolllayout)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same handling for the scroll view; since the event is not consumed, scrolling
                // keeps working.
                if(event.getAction () == MotionEvent.ACTION_DOWN){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
                return false;
            }
        });

        //设置标题栏
        android.widget.TextView headtitle = (android.widget.TextView) findViewById(R.id.headtitle);
        headtitle.setText("修改WIFI");
        headtitle.setGravity(19);
        android.widget.ImageView headback = (android.widget.ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //获取到传递过来的值
        id = getIntent().getStringExtra("id");
        // The prefix parts and flags must be read before the views are filled below, because the
        // name text, nameLen and the initial icon state all depend on them.
        wifiStartName = getIntent().getStringExtra("wifiStartName");
        wifiMidName = getIntent().getStringExtra("wifiMidName");
        isAttence = getIntent().getStringExtra("isAttence");
        isAlarm = getIntent().getStringExtra("isAlarm");


        name = (EditText) findViewById(R.id.name);
        // The text is the prefix plus the stored suffix; for example, "AB", "12" and a stored name
        // "Room1" give "AB_12_Room1".
        name.setText(wifiStartName + "_" + wifiMidName + "_" + getIntent().getStringExtra("wifiName"));
        // nameLen is computed from the prefix string alone, not from the field text, because the
        // field also holds the stored name. In the example it is 6, not 11.
        nameLen = (wifiStartName + "_" + wifiMidName + "_").length();
        wifi_dec = (EditText) findViewById(R.id.wifi_dec);
        wifi_remark = (EditText) findViewById(R.id.wifi_remark);

        icon_kaoqin = (ImageView) findViewById(R.id.icon_kaoqin);
        icon_alarm = (ImageView) findViewById(R.id.icon_alarm);
        // The initial icon state follows only the passed isAttence flag: "1" selects attendance,
        // and any other non-null value selects alarm. The isAlarm extra is not consulted for the
        // images.
        if(isAttence.equals("1")){
            icon_kaoqin.setImageResource(R.drawable.choose_y);
            icon_alarm.setImageResource(R.drawable.choose_n);
        }else{
            icon_alarm.setImageResource(R.drawable.choose_y);
            icon_kaoqin.setImageResource(R.drawable.choose_n);
        }

        // Remark and address are written once from the extras. The name watcher is attached later,
        // so none of these setText calls trigger it.
        wifi_remark.setText(getIntent().getStringExtra("remark"));
        wifi_dec.setText(getIntent().getStringExtra("wifiDes"));

        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWifi();
            }
        });

        //考勤类型的点击事件
        icon_kaoqin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click overwrites both flags received from the intent, so the values sent on
                // submit always reflect the last icon chosen.
                isAttence = "1";
                isAlarm = "0";
                icon_kaoqin.setImageResource(R.drawable.choose_y);
                icon_alarm.setImageResource(R.drawable.choose_n);
            }
        });
        icon_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon_alarm.setImageResource(R.drawable.choose_y);
                icon_kaoqin.setImageResource(R.drawable.choose_n);
                isAttence = "0";
                isAlarm = "1";
            }
        });

        // Attached only after the name field holds prefix plus stored name, so the initial text
        // does not trigger a reset.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String nowStr=s.toString();
                // Any edit that leaves fewer than nameLen characters resets the field to the bare
                // prefix; this also discards the stored suffix. For example, clearing
                // "AB_12_Room1" leaves length 0 < 6, and the field becomes "AB_12_". The setText
                // re-enters here with length 6, which ends the recursion.
                if(nowStr.length()<nameLen){
                    name.setText(wifiStartName + "_" + wifiMidName + "_");
                    name.requestFocus();
                    name.setSelection(name.getText().length());
                    showShortToast("第二个_前面的请不要删除，直接在后面填写即可！");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

        /**
         * Uses the same prefix cut and validation order as the add screen. It differs only in the
         * server action and the extra id parameter.
         */
        private void editWifi () {
            String nameStr = name.getText().toString().trim();
            // Removes the first nameLen characters, so "AB_12_Office" becomes "Office".
            String saveName = nameStr.substring(nameLen,nameStr.length());
            Log.i("TAG---",saveName);
            String iwifi_dec = wifi_dec.getText().toString().trim();
            String iwifi_remark = wifi_remark.getText().toString().trim();

            if (saveName.length() < 1) {
                showShortToast("请输入WIFI名称");
            } else if (iwifi_dec.length() < 1) {
                showShortToast("请输入WIFI地址");
            } else {
                // The refresh result code is set before the request is sent, so the caller
                // receives it on any later finish, including when the update fails.
                setResult(TchWifiActivity.RESULT_CODE_REFRESH);
                Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(TchWifiEditActivity.this);
                // "updateSchoolWifiSet" selects the server action. "id" identifies the record and
                // is passed through unchanged from the intent extra.
                paramsMap.put("s", "updateSchoolWifiSet");
                paramsMap.put("id", id);
                paramsMap.put("wifiName", saveName);
                paramsMap.put("wifiDes", iwifi_dec);
                paramsMap.put("remark", iwifi_remark);
                paramsMap.put("isAttence", isAttence);
                paramsMap.put("isAlarm", isAlarm);
                new GKHttp(TchWifiEditActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject object) {
                        // A null object shows a generic failure toast and keeps the form open. A
                        // success response shows a confirmation and finishes; any other response
                        // shows the server's error message.
                        if (object == null)
                            showShortToast(R.string.toast_http_fail2);
                        else {
                            if (HttpReturnJsonUtil.isSuccess(object)) {
                                showShortToast("WIFI修改成功");
                                finish();
                            } else
                                showShortToast(HttpReturnJsonUtil.getErrorMsg(object));
                        }
                    }
                });
            }
        }

}
