/*
 * Shows one sent school notice and lets the teacher delete it. The name, time, content and msgid
 * all come from the launching intent, so nothing is fetched to display it. Tapping the delete
 * button opens a confirmation dialog. Confirming calls deleteMsg, which posts the stored msgid
 * asynchronously. On success the activity returns RESULT_CODE_DELETE_SCH with that msgid to its
 * caller and finishes; on failure it only shows a toast and stays open.
 */
package com.belteZa.teacher.admin.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

public class TchSchoolMsgSendInfoDetailActivity extends WaitDialogActivity {

    private LinearLayout waitingLL, showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    /**
     * Read from the "msgid" extra in onCreate; deleteMsg sends it to the server and puts it back
     * into the result intent.
     */
    private String msgId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.t_msginfodetail);

        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("已发信息");
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
        headtitle2.setText("校园通知：" + getIntent().getStringExtra("name"));

        Button headbutton2 = (Button) findViewById(R.id.delete);
        headbutton2.setText("删除");
        headbutton2.setVisibility(View.VISIBLE);
        headbutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Building and showing the dialog changes nothing by itself; only its submit
                // listener below starts the deletion.
                final TDAlertDialog dlg = new TDAlertDialog(TchSchoolMsgSendInfoDetailActivity.this,
                        "此信息将被删除");

                dlg.setSubmitListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // deleteMsg returns at once because the request is asynchronous, so the
                        // dialog closes before the outcome is known; the callback reports the
                        // outcome later.
                        deleteMsg();
                        dlg.dismiss();
                    }
                });
                dlg.setTitleTxt("删除");
                dlg.show();
            }
        });

        // Stored in a field because the delete callback runs long after onCreate returns and needs
        // the same id.
        msgId = getIntent().getStringExtra("msgid");

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        showMsg();
    }

    private void showMsg() {
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.GONE);

        // The "time" extra is a decimal string parsed to a long and used as milliseconds since the
        // epoch, which is what Timestamp's constructor takes.
        Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
        ((TextView) findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
        ((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
        ((TextView) findViewById(R.id.sendto)).setVisibility(View.GONE);
        showLayout.setVisibility(View.VISIBLE);
    }

    private void deleteMsg() {
        // Starts from the application's token parameters; the two keys added below pick the server
        // action and the message to delete.
        Map<String, String> paramsMap = ((ABDApplication) getApplication())
                .getJsonTokenMap(this);
        paramsMap.put("s", "delSendSchoolMsg");
        // A single id is sent under the plural key "msgids".
        paramsMap.put("msgids", msgId);

        GKHttp gkHttp = new GKHttp(this);

        gkHttp.requestReJSONObjectAsync(
                "https://www.schoolportal.example/app/teacher/teacher.app",
                false, 1, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        // A null result means the request itself failed, as opposed to the server
                        // rejecting the deletion.
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                showShortToast("通知删除成功");

                                // The msgid is returned so that the caller can tell which of its
                                // messages was deleted.
                                final Intent data = new Intent();
                                data.putExtra("msgid", msgId);
                                setResult(TchSchoolMsgSendInfoActivity.RESULT_CODE_DELETE_SCH, data);

                                finish();
                            } else {
                                // On a server-side failure the activity stays open, so the user
                                // can retry from the same screen.
                                showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                            }
                        }
                    }
                });
    }
}
