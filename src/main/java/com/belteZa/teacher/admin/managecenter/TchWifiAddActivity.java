/*
 * Lets a teacher create a school WIFI entry. The name field is pre-filled with a fixed prefix
 * built from two intent extras, and a TextWatcher stops the user from shortening the text below
 * that prefix. Two icons act as mutually exclusive choices between attendance and alarm. On
 * submit, addWifi strips the prefix, checks that the name suffix and the address are non-empty,
 * and posts the fields with the createSchoolWifiSet action. The activity finishes only when the
 * server reports success; otherwise it stays open and shows a toast.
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

public class TchWifiAddActivity extends WaitDialogActivity {
    private EditText name;
    private EditText wifi_dec;
    private EditText wifi_remark;
    private Button submit;
    private android.widget.ImageView icon_alarm;
    private android.widget.ImageView icon_kaoqin;
    private String isAttence="1"; //是否是考勤 0代表否 1代表是，默认为考勤
    private String isAlarm="0";   //是否是报警 0代表否 1代表是
    private String wifiStartName;//wifi考勤名称前半段（到第一个“_”）
    private String wifiMidName;//wifi考勤名称“_”的下一个到下一个“_”
    private int nameLen;//wifi名称固定前缀的长度


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.t_wifiedit);
        //获取到传递过来的值
        wifiStartName = getIntent().getStringExtra("wifiStartName");
        wifiMidName = getIntent().getStringExtra("wifiMidName");

        //触摸空白，收起键盘
        ((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN hides the keyboard. Returning false leaves the event
                // unconsumed, so the view's own touch handling still runs.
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
                // Same keyboard handling for the scroll view; because the listener returns false,
                // scrolling still works.
                if(event.getAction () == MotionEvent.ACTION_DOWN){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
                return false;
            }
        });

        //设置标题栏
        android.widget.TextView headtitle = (android.widget.TextView) findViewById(R.id.headtitle);
        headtitle.setText("添加WIFI");
        headtitle.setGravity(19);
        android.widget.ImageView headback = (android.widget.ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        name = (EditText) findViewById(R.id.name);
        // The prefix is wifiStartName + "_" + wifiMidName + "_"; for example, the extras "AB" and
        // "12" give "AB_12_". If an extra is absent, string concatenation writes "null" into the
        // prefix.
        name.setText(wifiStartName + "_" + wifiMidName + "_");
        // nameLen is read right after setText, so it equals the prefix length (6 in the example).
        // The watcher and addWifi both depend on this value.
        nameLen = name.getText().length();
        wifi_dec = (EditText) findViewById(R.id.wifi_dec);
        wifi_remark = (EditText) findViewById(R.id.wifi_remark);
        icon_kaoqin = (ImageView) findViewById(R.id.icon_kaoqin);
        icon_alarm = (ImageView) findViewById(R.id.icon_alarm);

        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWifi();
            }
        });

        //考勤类型的点击事件
        icon_kaoqin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two flags are always opposite "1"/"0" strings. Each icon click sets both
                // flags and both images, so exactly one choice shows as selected.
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

        // The watcher is attached after the prefix is written, so the initial setText above does
        // not pass through it.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String nowStr=s.toString();
                // Any edit that leaves fewer than nameLen characters restores the bare prefix and
                // discards whatever suffix was typed; for example, deleting the last "_" of
                // "AB_12_" leaves 5 < 6. The setText call re-enters this method with a length
                // equal to nameLen, so the check fails and the recursion stops there.
                if(nowStr.length()<nameLen){
                    name.setText(wifiStartName + "_" + wifiMidName + "_");
                    name.requestFocus();
                    // Moves the cursor past the restored prefix so typing continues at the end.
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
     * Reads the form and keeps only the part after the prefix as the name. A request is sent only
     * when both the name suffix and the address are non-empty; the remark may be empty.
     */
    private void addWifi() {
        String nameStr = name.getText().toString().trim();
        // Drops the first nameLen characters, so "AB_12_Room1" becomes "Room1".
        String saveName = nameStr.substring(nameLen,nameStr.length());
        Log.i("TAG---",saveName);
        String iwifi_dec = wifi_dec.getText().toString().trim();
        String iwifi_remark = wifi_remark.getText().toString().trim();

        if (saveName.length() < 1) {
            showShortToast("请输入WIFI名称");
        } else if (iwifi_dec.length() < 1) {
            showShortToast("请输入WIFI地址");
        } else {
            // The refresh result code is set before the request is sent. The calling activity
            // therefore receives it whenever this activity finishes, whether or not the request
            // succeeded.
            setResult(TchWifiActivity.RESULT_CODE_REFRESH);
            // The map comes from the application's getJsonTokenMap. "s" selects the server action,
            // and the remaining keys carry the form values and the two flags.
            Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(TchWifiAddActivity.this);
            paramsMap.put("s", "createSchoolWifiSet");
            paramsMap.put("wifiName", saveName);
            paramsMap.put("wifiDes", iwifi_dec);
            paramsMap.put("remark", iwifi_remark);
            paramsMap.put("isAttence", isAttence);
            paramsMap.put("isAlarm", isAlarm);
            new GKHttp(TchWifiAddActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                @Override
                public void onHttpReturn(JSONObject object) {
                    // A null object is treated as a failed request and shows a generic string
                    // resource; the form stays open so the user can retry.
                    if (object == null)
                        showShortToast(R.string.toast_http_fail2);
                    else {
                        // Only a success response closes the activity. Any other response shows
                        // the error message extracted by HttpReturnJsonUtil.
                        if (HttpReturnJsonUtil.isSuccess(object)) {
                            showShortToast("WIFI添加成功");
                            finish();
                        } else
                            showShortToast(HttpReturnJsonUtil.getErrorMsg(object));
                    }
                }
            });
        }
    }

}
