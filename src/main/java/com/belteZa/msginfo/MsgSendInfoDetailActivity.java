package com.belteZa.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已发信息详细页
 */
public class MsgSendInfoDetailActivity extends WaitDialogActivity {

    /**
     * Id of the shown message. It is sent with both server requests and returned in every result
     * intent so the caller can find its list entry.
     */
    private String msgId;
    private LinearLayout waitingLL;
    private LinearLayout showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    private AutoLinefeedLayout imgLL;
    /**
     * JSON text of the latest "readst" array from the server. It stays null until readMsg
     * succeeds, and onBackPressed reports a change only when it is set.
     */
    private String newReasSt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msginfodetail);
        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("已发信息");
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
        headtitle2.setText("发送给" + getIntent().getStringExtra("name")
                + "的信息");
        // 删除按钮
        Button headbutton2 = (Button) findViewById(R.id.delete);
        headbutton2.setText("删除");
        headbutton2.setVisibility(View.VISIBLE);
        headbutton2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // 删除消息
                final TDAlertDialog dlg = new TDAlertDialog(MsgSendInfoDetailActivity.this,
                        "此信息将被删除");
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
        msgId = getIntent().getStringExtra("msgid");

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 根据intent里的情况，显示短信
        showMsg();
        //某人已读。。。信息
        readMsg();

    }

    /**
     * 根据intent里的情况，显示短信
     */
    private void showMsg() {
        // The waiting layout is shown and then hidden again before any content is filled in, so
        // the page appears without a loading state.
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.GONE);

        // The "time" extra must be a decimal millisecond string; Long.valueOf throws on null or
        // non-numeric text.
        Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra(
                "time")));
        ((TextView) findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
        ((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
        ((TextView) findViewById(R.id.sendto)).setText(Html.fromHtml(getIntent()
                .getStringExtra("readst")));

        // 图片列表
        imgLL = (AutoLinefeedLayout) findViewById(R.id.imgLL);
        String pics = getIntent().getStringExtra("pics");
        // With no pictures, imgLL keeps its layout visibility.
        if (pics != null && pics.length() > 0) {
            imgLL.setVisibility(View.VISIBLE);
            // Pictures are file names joined by '|'. split takes a regex, so the pipe is escaped;
            // "a.jpg|b.jpg" yields two thumbnails.
            final String[] picArray = pics.split("\\|");
            for (final String pic : picArray) {
                String picThumbnail = StringConstant.getMsgPicThumbnailName(pic);
                View view = LayoutInflater.from(this).inflate(
                        R.layout.msg_img_item, null);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.img);
                String url = StringConstant.getMsgPicUrl(
                        StringConstant.PIC_TYPE_PARENT_SEND_MSG, ((ABDApplication) getApplication()).getToken_2(this), msgId, pic, "1");
                ImageUtil.setMsgPicThumbnail(
                        imageView, picThumbnail, this, true, url);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the full image as a remote file, identified by type, message id
                        // and file name.
                        Intent i = new Intent();
                        i.putExtra("local", false);
                        i.putExtra("type",
                                StringConstant.PIC_TYPE_PARENT_SEND_MSG);
                        i.putExtra("id", msgId);
                        i.putExtra("filename", pic);
                        i.setClass(MsgSendInfoDetailActivity.this, ImageShowActivity.class);
                        startActivity(i);
                    }
                });
                imgLL.addView(view);
            }
        }
        showLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server for the current per-recipient read status and redraws the recipient list
     * with it.
     */
    private void readMsg() {
        // 先获取信息
        Map<String, String> paramsMap = ((ABDApplication) getApplication())
                .getJsonTokenMap(MsgSendInfoDetailActivity.this);
        paramsMap.put("s", "readSendMsg");
        paramsMap.put("msgid", msgId);
        GKHttp gkHttp = new GKHttp(this);
        gkHttp.requestReJSONObjectAsync("https://www.parentserver.example/app/parent/parent.app", false,
                0, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result != null) {
                            if (result != null
                                    && HttpReturnJsonUtil.isSuccess(result)) {

                                try {
                                    // 显示详细结果
                                    JSONArray ja = result.getJSONObject("detail").getJSONArray(
                                            "readst");
                                    // Saved before parsing the entries, so the caller still gets
                                    // the raw array if a later entry lacks "tnamer" or "read".
                                    newReasSt = ja.toString();
                                    String readst = "";
                                    int l = ja.length();
                                    // Each entry becomes "name  status", with "<br/>" between
                                    // entries. An empty array clears the recipient text.
                                    for (int i = 0; i < l; i++) {
                                        JSONObject jo1 = ja.getJSONObject(i);
                                        if (i > 0) {
                                            readst += "<br/>";
                                        }
                                        readst += jo1.getString("tnamer")
                                                + "  " + jo1.getString("read");
                                    }
                                    ((TextView) findViewById(R.id.sendto)).setText(Html
                                            .fromHtml(readst));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 删除消息
     */
    private void deleteMsg() {
        Map<String, String> paramsMap = ((ABDApplication) getApplication())
                .getJsonTokenMap(MsgSendInfoDetailActivity.this);
        paramsMap.put("s", "delSendMsg");
        paramsMap.put("msgid", msgId);
        GKHttp gkHttp = new GKHttp(this);
        gkHttp.requestReJSONObjectAsync("https://www.parentserver.example/app/parent/parent.app", false,
                1, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result != null) {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                // 删除成功
                                showShortToast("信息删除成功");
                                // On success the message id goes back with RESULT_CODE_DELETE and
                                // the page closes. On failure the page stays open and shows the
                                // server message or the network-failure text.
                                Intent data = new Intent();
                                data.putExtra("msgid", msgId);
                                setResult(MsgSendInfoActivity.RESULT_CODE_DELETE, data);
                                finish();
                            } else {
                                showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                            }

                        } else {
                            showShortToast(R.string.toast_http_fail2);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // A result is set only after a successful refresh; otherwise the caller receives the
        // default result.
        if (newReasSt != null) {
            Intent data = new Intent();
            data.putExtra("msgid", msgId);
            data.putExtra("newreasst", newReasSt);
            setResult(MsgSendInfoActivity.RESULT_CODE_NEW_READST, data);
        }
        super.onBackPressed();
    }
}
