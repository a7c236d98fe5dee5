/*
 * Shows one message received by a teacher, with its text, time and picture thumbnails, all taken
 * from the launching Intent rather than fetched from the server. onCreate builds the header and
 * wires two buttons: a reply button that opens the send screen addressed to the sender's student
 * id, and a delete button that asks for confirmation before calling deleteMsg. showMsg then fills
 * the views, and readMsg tells the server the message was read unless the Intent says it already
 * is. msgId is read once from the Intent and shared by the picture links, readMsg and deleteMsg.
 */
package com.belteZa.teacher.msginfo;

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
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

public class TchMsgReceiveInfoDetailActivity extends WaitDialogActivity {
    private LinearLayout waitingLL;
    private LinearLayout showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;

    //图片列表
    private AutoLinefeedLayout imgLL;
    /**
     * Server id of the shown message, from the "msgid" extra. It must be set before showMsg runs,
     * because the thumbnail URLs and viewer intents capture it.
     */
    private String msgId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msginfodetail);

        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("已收信息");
        headtitle.setGravity(Gravity.LEFT
                | Gravity.CENTER_VERTICAL);


        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
        final String parentName = getIntent().getStringExtra("name");
        final String studentId = getIntent().getStringExtra("studentid");
        // Defaults to 1 when the caller gives no "msgtype". It is passed unchanged to the reply
        // screen.
        final int msgType = getIntent().getIntExtra("msgtype", 1);
        headtitle2.setText(parentName + "发来的信息");

        Button headbutton2= (Button)findViewById(R.id.headbutton2_1);
        headbutton2.setText("回复");
        headbutton2.setVisibility(View.VISIBLE);
        headbutton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("totype", 1);
                i.putExtra("toname", parentName);
                i.putExtra("toid", studentId);
                i.putExtra("msgtype", msgType);
                i.setClass(TchMsgReceiveInfoDetailActivity.this, TchMsgSendActivity.class);
                startActivity(i);
            }
        });

        Button headbutton2_1= (Button)findViewById(R.id.delete);
        headbutton2_1.setText("删除");
        headbutton2_1.setVisibility(View.VISIBLE);
        headbutton2_1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only from the dialog's submit button. The dialog is dismissed
                // right after the asynchronous request is started, before the server answers.
                final TDAlertDialog dlg = new TDAlertDialog(TchMsgReceiveInfoDetailActivity.this, "此信息将被删除");
                dlg.setSubmitListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMsg();
                        dlg.dismiss();
                    }
                });
                dlg.setTitleTxt("删除");
                dlg.show();
            }
        });


        // Read here, before showMsg is called below, since showMsg builds picture URLs from msgId.
        msgId = getIntent().getStringExtra("msgid");

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }

        });

        ((TextView) findViewById(R.id.sendto)).setVisibility(View.GONE);

        // Content comes from the Intent, so it is shown at once. The read flag is sent afterwards
        // and does not hold up the display.
        showMsg();

        // Only messages not flagged read (isread other than 1, default 0) send a read request, so
        // opening an already read message sends nothing.
        if (getIntent().getIntExtra("isread", 0) != 1) {
            readMsg();
        }
    }

    /**
     * Fills the views from Intent extras. The waiting layout ends hidden and showLayout visible,
     * so no loading state stays on screen.
     */
    private void showMsg() {
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.GONE);


        // The "time" extra must be a decimal string of epoch milliseconds. Long.valueOf throws
        // NumberFormatException on null or non-numeric text, which would abort onCreate.
        Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
        ((TextView) findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));

        ((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));

        //图片列表
        imgLL = (AutoLinefeedLayout) findViewById(R.id.imgLL);
        String pics = getIntent().getStringExtra("pics");
        // A missing or empty pics extra leaves imgLL as the layout defines it.
        if (pics != null && pics.length() > 0) {
            imgLL.setVisibility(View.VISIBLE);
            // The bar is escaped because split takes a regex. For example, "a.jpg|b.jpg" gives two
            // entries, and each becomes one thumbnail view.
            String[] picArray = pics.split("\\|");
            for (final String pic : picArray) {
                String picThumbnail = StringConstant.getMsgPicThumbnailName(pic);

                View view = LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);

                // Full-size URL for this picture, built from the current token, msgId and file
                // name. It is handed to ImageUtil together with the thumbnail name.
                String url = StringConstant.getMsgPicUrl(StringConstant.PIC_TYPE_TEACHER_REC_MSG, ((ABDApplication) getApplication()).getToken_2(this), msgId, pic, "1");
                ImageUtil.setMsgPicThumbnail(imageView, picThumbnail, this, true, url);

                // Tapping opens the viewer in non-local mode and passes the picture type, message
                // id and file name rather than the URL.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("local", false);
                        i.putExtra("type", StringConstant.PIC_TYPE_TEACHER_REC_MSG);
                        i.putExtra("id", msgId);
                        i.putExtra("filename", pic);
                        i.setClass(TchMsgReceiveInfoDetailActivity.this, ImageShowActivity.class);
                        startActivity(i);
                    }
                });

                imgLL.addView(view);
            }
        }
        showLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the message read on the server with action readRecMsg. The callback does nothing with
     * the reply, so the screen looks the same whatever the outcome.
     */
    private void readMsg() {
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "readRecMsg");
        paramsMap.put("msgid", msgId);


        GKHttp http = new GKHttp(this);
        AsyncCallBack<JSONObject> back = new AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {
            }
        };
        http.requestReJSONObjectAsync("https://www.school-home.example/app/teacher/teacher.app", false, 0, paramsMap, back);


    }

    /**
     * Deletes with action delRecMsg; msgids carries this single id. On success, the id goes back
     * to the launching activity under TchMsgReceiveInfoActivity.RESULT_CODE_DELETE and the screen
     * finishes. A null result or a server error only shows a toast and leaves the screen open.
     */
    private void deleteMsg() {
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgids", msgId);


        GKHttp http = new GKHttp(this);
        AsyncCallBack<JSONObject> back = new AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("信息删除成功");

                        Intent data = new Intent();
                        data.putExtra("msgid", msgId);
                        setResult(TchMsgReceiveInfoActivity.RESULT_CODE_DELETE, data);

                        finish();
                    } else {
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        };
        http.requestReJSONObjectAsync("https://www.school-home.example/app/teacher/teacher.app", false, 1, paramsMap, back);


    }
}
