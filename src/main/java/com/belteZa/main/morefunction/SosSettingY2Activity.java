/*
 * Loads and saves one on/off SOS flag, kept in settingValue as "0" or "1". onCreate wires the
 * views and calls initSettingValue, which sends the getY2Setting request, stores the sosSetting
 * field and lets initValue draw the switch before the content is shown. Tapping the switch flips
 * both its tag and settingValue. The submit button sends the current settingValue through
 * saveSetting with the syncY2Set request. The switch image is set as the view background, and its
 * Integer tag mirrors settingValue.
 */
package com.belteZa.main.morefunction;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.belteZa.constant.StringConstant;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class SosSettingY2Activity extends WaitDialogActivity {
    private ImageView iv_sosSetting;
    private Button submitB;
    private TextView refreshTV;// 刷新加载界面
    private LinearLayout waitingLL;
    private ProgressBar waitingPB;
    private LinearLayout showLayout;

    /**
     * Defaults to "1", so the switch counts as on before any server value arrives.
     */
    private String settingValue = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_setting_y2);
        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText(R.string.title_SOS_setting);
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showlayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

        // The retry text repeats the whole load, including the spinner and the hidden content.
        refreshTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initSettingValue();
            }
        });

        iv_sosSetting = (ImageView) findViewById(R.id.sosSetting);
        iv_sosSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the tag to Integer, so it relies on initValue having set the tag. Tag 0
                // turns the switch on and stores "1". Any other tag turns it off and stores "0".
                if ((Integer) iv_sosSetting.getTag() == 0) {
                    iv_sosSetting.setBackgroundResource(R.drawable.set_open);
                    iv_sosSetting.setTag(1);
                    settingValue = "1";
                } else {
                    iv_sosSetting.setBackgroundResource(R.drawable.set_close);
                    iv_sosSetting.setTag(0);
                    settingValue = "0";
                }
            }
        });


        submitB = (Button) findViewById(R.id.submit);
        submitB.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                    saveSetting();
            }
        });

        initSettingValue();
    }

    private void initValue(){
        // Only "0" draws the switch off. Any other string, such as "2", draws it on with tag 1,
        // while settingValue keeps "2" until the user taps the switch.
        if(settingValue.equals("0")){
            iv_sosSetting.setBackgroundResource(R.drawable.set_close);
            iv_sosSetting.setTag(0);
        }else{
            iv_sosSetting.setBackgroundResource(R.drawable.set_open);
            iv_sosSetting.setTag(1);
        }
    }

    private void initSettingValue(){
        // Hides the content and shows the spinner until the reply decides between showing the
        // content and showing the retry text.
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap(this);
        paramsMap.put("s","getY2Setting");

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.parentportal.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                Log.i("定位结果值。。。",result+"");
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                    waitingPB.setVisibility(View.GONE);
                    refreshTV.setVisibility(View.VISIBLE);
                } else if (HttpReturnJsonUtil.isSuccess(result)) {
                    waitingLL.setVisibility(View.GONE);
                    try {
                        // getString throws when sosSetting is missing, which skips initValue and
                        // the reveal of the content. An empty value falls back to the default "1"
                        // before the switch is drawn.
                        settingValue = result.getString("sosSetting");
                        Log.i("settingValue-----",settingValue);
                        if("".equals(settingValue)) settingValue = "1";
                        initValue();
                        showLayout.setVisibility(View.VISIBLE);

                    }catch (Exception e){}
                } else {
                    showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
                    waitingPB.setVisibility(View.GONE);
                    refreshTV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sends whatever settingValue holds now, whether it came from the server, the default or the
     * user's taps. Only a toast reports the result, and the screen is not reloaded.
     */
    private void saveSetting(){
        Log.i("settingValue----- ", settingValue);
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s","syncY2Set");
        paramsMap.put("sosSetting", settingValue);
        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.parentportal.example/app/parent/parent.app",false,1,paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                if(result == null){
                    showShortToast(R.string.toast_http_fail2);
                }else if(HttpReturnJsonUtil.isSuccess(result)){
                    showShortToast(R.string.set_success_Y2);
                }else{
                    showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
                }
            }
        });
    }

}
