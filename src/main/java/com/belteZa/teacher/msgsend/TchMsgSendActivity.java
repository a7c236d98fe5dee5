/*
 * Lets a teacher write a message and send it to chosen students or classes, either as a new
 * message or as a reply when the launching intent carries a "toid". onCreate builds the
 * message-type choices and the recipient chips, and wires the buttons. Recipients, gallery picks,
 * camera shots and checked images all return through onActivityResult. Each checked image is
 * uploaded by uploadPic, and showPic then adds its thumbnail to imgLL. sendMsg then reads the
 * shared state (toIds, toType, selectedMsgType and the picture views' tags) and posts everything
 * in one request.
 */
package com.belteZa.teacher.msgsend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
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
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageCheckActivity;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.ImageMenu;
import com.belteZa.widget.MsgSendSelectView;
import com.belteZa.widget.MsgTypeDialog;
import com.belteZa.widget.WordWrapView;
import com.jauker.widget.BadgeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TchMsgSendActivity extends WaitDialogActivity {

    /**
     * Result code the recipient chooser returns; onActivityResult checks it before any request
     * code, because the chooser is started with request code 1, the same code as the gallery pick.
     */
    public static int RESULT_CODE_CHOOSE = 31;

    private Button studentBT;
    private Button classBT;
    private MsgSendSelectView msgtype;
    /**
     * Id of the chosen type as a string, sent as the "msgtype" parameter; in replies it can be an
     * encoded value of source type times 1000 plus real type.
     */
    private String selectedMsgType = null;
    /**
     * File name of the pending camera shot; it is kept in the saved instance state so the path can
     * still be rebuilt if the activity is recreated while the camera app is open.
     */
    private String photoName;
    /**
     * Recipient ids in display order, kept in step with the chip views inside msgto; duplicates
     * are refused when the chooser returns.
     */
    private List<String> toIds = new ArrayList<String>();
    /**
     * 1 sends the ids as "students" and 2 as "banjis"; sendMsg sends nothing for any other value.
     */
    private int toType = 1;
    private WordWrapView msgto;
    private EditText msgcontent;
    private ImageView add;
    private AutoLinefeedLayout imgLL;
    private ImageView imgAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore the camera file name before anything else, since request 2 in
            // onActivityResult builds the photo path from it.
            photoName = savedInstanceState.getString("photoName");
        }
        setContentView(R.layout.t_msgsend);

        //点击任意无焦点区域EditText失去焦点
        LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.mainlayout);
        mainLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false lets the touch carry on to normal handling after the keyboard is
                // hidden.
                return false;
            }
        });
        ScrollView scrollLinearLayout = (ScrollView) findViewById(R.id.scrolllayout);
        scrollLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("信息");
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        // Each entry is {type id, display name, icon}; the dialog hands back one of these arrays,
        // with index 0 used as selectedMsgType and index 1 as the label.
        final List<String[]> msgTypeList = new ArrayList<String[]>();
        final String toId = getIntent().getStringExtra("toid");
        msgto = (WordWrapView) findViewById(R.id.msgto);
        String msgTypeTxt;
        // A non-empty "toid" means reply mode: the single recipient comes from the intent, and the
        // student/class buttons stay hidden, so classBT remains null.
        if (toId != null && toId.length() > 0) {
            // 回复
            String toName = getIntent().getStringExtra("toname");
            int msgType = getIntent().getIntExtra("msgtype", 1);
            // -1 means no original type is known: offer every teacher type and preselect the
            // first.
            if (msgType == -1) {
                for (Entry<Integer, String> e : StringConstant.teacherMsgTypeNameEntrySet()) {
                    msgTypeList.add(new String[]{"" + String.valueOf(e.getKey()), e.getValue(), StringConstant.getTeacherMsgTypeIcon(e.getKey()) + ""});
                }
                selectedMsgType = msgTypeList.get(0)[0];
                msgTypeTxt = msgTypeList.get(0)[1];
            } else {
                // Split the encoded type, e.g. 2005 gives realType 5 and msgFromType 2; a plain
                // value below 1000 gives msgFromType 0.
                int realType = msgType % 1000;
                int msgFromType = msgType / 1000;
                if (msgFromType == StringConstant.MSG_FROM_TYPE_TEACHER) {
                    // Keep the full encoded value, and put it into the matching list entry, so
                    // that picking that entry again keeps the reply prefix in sendMsg.
                    selectedMsgType = "" + msgType;
                    msgTypeTxt = StringConstant.getTeacherMsgTypeName(realType);
                    for (Entry<Integer, String> e : StringConstant.teacherMsgTypeNameEntrySet()) {
                        if (e.getKey().intValue() == realType) {
                            msgTypeList.add(new String[]{selectedMsgType, e.getValue(), StringConstant.getTeacherMsgTypeIcon(realType) + ""});
                        } else {
                            msgTypeList.add(new String[]{"" + String.valueOf(e.getKey()), e.getValue(), StringConstant.getTeacherMsgTypeIcon(e.getKey()) + ""});
                        }
                    }
                } else {
                    // The reply type from the other side is rebuilt with the parent source code
                    // and placed first in the list, ahead of all the teacher types.
                    selectedMsgType = "" + (StringConstant.MSG_FROM_TYPE_PARENT * 1000 + realType);
                    msgTypeTxt = StringConstant.getParentMsgTypeName(realType);
                    msgTypeList.add(new String[]{selectedMsgType, msgTypeTxt, StringConstant.getParentMsgTypeIcon(realType) + ""});
                    for (Entry<Integer, String> e : StringConstant.teacherMsgTypeNameEntrySet()) {
                        msgTypeList.add(new String[]{"" + String.valueOf(e.getKey()), e.getValue(), StringConstant.getTeacherMsgTypeIcon(e.getKey()) + ""});
                    }
                }
            }
            toIds.add(toId);
            // In reply mode the recipient kind comes from the intent, defaulting to 1 (students).
            toType = getIntent().getIntExtra("totype", 1);
            final TextView textview = (TextView) LayoutInflater.from(this).inflate(R.layout.t_msgsendto_item, null);
            textview.setText(toName);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A chip can be removed only while more than one remains, so the last
                    // recipient stays; the id is taken from toIds together with its view.
                    if (msgto.getChildCount() <= 1) {
                        showShortToast("至少保留一个收信人");
                        return;
                    }
                    toIds.remove(toId);
                    msgto.removeView(textview);
                }
            });
            msgto.addView(textview);
        } else {
            for (Entry<Integer, String> e : StringConstant.teacherMsgTypeNameEntrySet()) {
                msgTypeList.add(new String[]{"" + String.valueOf(e.getKey()), e.getValue(), StringConstant.getTeacherMsgTypeIcon(e.getKey()) + ""});
            }
            selectedMsgType = msgTypeList.get(0)[0];
            msgTypeTxt = msgTypeList.get(0)[1];
            studentBT = (Button) findViewById(R.id.toStudent);
            studentBT.setVisibility(View.VISIBLE);
            // New messages start addressed to students.
            studentBT.setSelected(true);
            studentBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching kind clears every chosen recipient, because the ids in toIds
                    // belong to the previous kind.
                    if (!studentBT.isSelected()) {
                        studentBT.setSelected(true);
                        classBT.setSelected(false);
                        toType = 1;
                        toIds.clear();
                        msgto.removeAllViews();
                    }
                }
            });
            Log.i("msgTypeTxt==",selectedMsgType);
            classBT = (Button) findViewById(R.id.toClass);
            classBT.setVisibility(View.VISIBLE);
            classBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!classBT.isSelected()) {
                        classBT.setSelected(true);
                        studentBT.setSelected(false);
                        toType = 2;
                        toIds.clear();
                        msgto.removeAllViews();
                    }
                }
            });
        }

        msgcontent = (EditText) findViewById(R.id.msgcontent);

        msgtype = (MsgSendSelectView) findViewById(R.id.msgtype);
        msgtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The dialog is built once and reused, so it keeps the msgTypeList captured here.
                if (msgTypeDialog == null) {
                    msgTypeDialog = new MsgTypeDialog(TchMsgSendActivity.this, new MsgTypeDialog.OnDataSelectListener() {
                        @Override
                        public void onDataSelect(String[] selectedData) {
                            msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, selectedData[1]);
                            selectedMsgType = selectedData[0];
                            // 回复时没有班级按钮
                            if (classBT != null) {
                                // Picking type "3" hides the class button; this check runs only in
                                // compose mode, where classBT exists.
                                if(selectedMsgType.equals("3")){
                                    classBT.setVisibility(View.GONE);
                                }else{
                                    classBT.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }, msgTypeList);
                }
                msgTypeDialog.show();
            }
        });
        // The field text is the tip prefix followed by the type name; sendMsg strips that prefix
        // again to get the name.
        msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, msgTypeTxt);

        add = (ImageView) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // The chooser gets the current kind, so it lists students or classes to match
                // toType.
                i.putExtra("totype", toType);
                i.setClass(TchMsgSendActivity.this, TchMsgSendToChooseActivity.class);
                startActivityForResult(i, 1);
            }
        });

        imgLL = (AutoLinefeedLayout) findViewById(R.id.imgLL);
        imgAdd = (ImageView) findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The image menu is also created lazily, once, with its two actions attached.
                if (imageMenu == null) {
                    imageMenu = new ImageMenu(TchMsgSendActivity.this);
                    imageMenu.setPhotoListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageMenu.dismiss();
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // Camera output goes to a fixed folder on external storage; a new
                                // folder also gets a no-media marker made by ImageUtil.
                                String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
                                File file = new File(projectPath);
                                if (!file.exists()) {
                                    file.mkdirs();
                                    ImageUtil.makeNomediaFile(file);
                                }
                                // A timestamp name per shot, remembered in photoName for request
                                // 2.
                                photoName = System.currentTimeMillis() + ".jpg";
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(projectPath, photoName)));
                                startActivityForResult(intent, 2);
                            } else {
                                showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
                            }
                        }
                    });
                    imageMenu.setLocalListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageMenu.dismiss();
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, 1);
                        }
                    });
                }
                // Shows the menu 200 ms later; the TimerTask runs on the Timer's own thread, so
                // the show call is posted back to the UI thread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                imageMenu.show(findViewById(R.id.mainlayout));
                            }
                        });
                    }
                }, 200L);
            }
        });

        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendMsg();
            }
        });
    }

    /**
     * Validates content and recipients, then posts a "sendMsg" request built on the application's
     * token map; on success it clears the text and pictures but keeps the recipients.
     */
    private void sendMsg() {
        String msgcontentS = msgcontent.getText().toString().trim();
        if (msgcontentS.length() < 1) {
            showShortToast("请输入发送内容");
            return;
        }
        if (toIds.size() < 1) {
            showShortToast("请选择收信人");
            return;
        }
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "sendMsg");
        String paramToId = "";
        // Joins the ids with commas, e.g. ["12","40"] becomes "12,40".
        for (String toId : toIds) {
            if (paramToId.length() > 0) {
                paramToId += ",";
            }
            paramToId += toId;
        }
        if (toType == 1) {
            paramsMap.put("students", paramToId);
        } else if (toType == 2) {
            paramsMap.put("banjis", paramToId);
        } else {
            return;
        }
        paramsMap.put("msgtype", selectedMsgType);
        // Encoded reply types (value / 1000 above 0, e.g. 2005) get the "回复" prefix; the type name
        // is the field text after the tip prefix, then a full-width colon and the trimmed text.
        paramsMap.put("content", (Integer.valueOf(selectedMsgType) / 1000 > 0 ? "回复" : "") + msgtype.getText().substring(StringConstant.MSG_SEND_MSG_TYPE_TIP.length()) + "：" + msgcontentS);
        String pics = "";
        // Counts only picture views: the last child is imgAdd while hasAdd is true, so with 3
        // pictures plus the button l is 3; without the button every child is a picture.
        int l = imgLL.getChildCount() - 1;
        if (!hasAdd) {
            l += 1;
        }
        for (int i = 0; i < l; i++) {
            if (pics.length() > 0) {
                pics += "|";
            }
            // Each picture view's tag is the server file name set in showPic; names are joined
            // with "|", e.g. "a.jpg|b.jpg".
            pics += imgLL.getChildAt(i).getTag().toString();
        }
        paramsMap.put("pics", pics);
        new GKHttp(this).requestReJSONObjectAsync("https://www.school-messaging.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                // A null result is treated as a network failure.
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                    return;
                }
                if (HttpReturnJsonUtil.isSuccess(result)) {
                    showShortToast("信息发送成功");
                    msgcontent.setText("");
                    // The add button is put back first, so the loop below can treat the last child
                    // as the button and remove every view before it.
                    if (!hasAdd) {
                        imgLL.addView(imgAdd);
                        hasAdd = true;
                    }
                    int l = imgLL.getChildCount() - 1;
                    for (int i = l - 1; i >= 0; i--) {
                        imgLL.removeViewAt(i);
                    }
                    return;
                }
                showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                return;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {

        // The chooser's result code is matched regardless of request code; every other branch
        // needs RESULT_OK and a specific request code.
        if (RESULT_CODE_CHOOSE == resultCode) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
            for (String choseToId : choseToIds) {
                // Each entry is "id-name", split at the first '-', so any later dashes stay in the
                // name.
                int index = choseToId.indexOf("-");
                final String id = choseToId.substring(0, index);
                String name = choseToId.substring(index + 1);
                if (toIds.contains(id)) {// 展示的有就跳过
                    continue;
                }
                toIds.add(id);
                final TextView textview = (TextView) layoutInflater.inflate(R.layout.t_msgsendto_item, null);
                textview.setText(name);
                textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msgto.getChildCount() <= 1) {
                            showShortToast("至少保留一个收信人");
                            return;
                        }
                        toIds.remove(id);
                        msgto.removeView(textview);
                    }
                });
                msgto.addView(textview);
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Gallery pick: the content URI goes to ImageCheckActivity as type "local", which
            // reports back on request code 3.
            Uri uri = data.getData();
            Intent i = new Intent();
            i.putExtra("type", "local");
            i.putExtra("uri", uri);
            i.setClass(this, ImageCheckActivity.class);
            startActivityForResult(i, 3);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Camera shot: the file written at projectPath/photoName is handed over as type
            // "photo".
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
                File file = new File(projectPath);
                if (!file.exists()) {
                    file.mkdirs();
                    ImageUtil.makeNomediaFile(file);
                }
                Intent i = new Intent();
                i.putExtra("type", "photo");
                i.putExtra("path", projectPath + "/" + photoName);
                i.setClass(this, ImageCheckActivity.class);
                startActivityForResult(i, 3);
            } else {
                showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // ImageCheckActivity returns the local file path to upload.
            String path = data.getStringExtra("path");
            uploadPic(path);
        }
    }

    /**
     * True while imgAdd is attached as the last child of imgLL; every place that removes or
     * re-adds the button updates it.
     */
    private boolean hasAdd = true;

    /**
     * Adds a thumbnail view just before the add button, allowing at most 10 pictures.
     */
    private void showPic(final String fileName, Bitmap thumbnailBitmap, final String localPath) {
        int l = imgLL.getChildCount();
        // l counts the pictures plus imgAdd, so 10 means 9 pictures and the button: the button is
        // removed and the new view becomes the tenth, placed at index 9, which is now the end.
        if (l < 11) {
            if (l == 10) {
                imgLL.removeView(imgAdd);
                hasAdd = false;
            }
            final View view = LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            imageView.setImageBitmap(thumbnailBitmap);
            BadgeView badgeView = new BadgeView(this);
            badgeView.setTargetView(imageView);
            badgeView.setText("X");
            // The tag carries the server file name that sendMsg sends in "pics".
            view.setTag(fileName);
            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting a picture frees a slot, so the add button comes back if it was
                    // removed at the limit.
                    imgLL.removeView(view);
                    if (!hasAdd) {
                        imgLL.addView(imgAdd);
                        hasAdd = true;
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("local", true);
                    // Tapping the thumbnail opens the full local file, not the server copy.
                    i.putExtra("filename", localPath);
                    i.setClass(TchMsgSendActivity.this, ImageShowActivity.class);
                    startActivity(i);
                }
            });
            // Index l - 1 is the button's position, so the new picture goes just before it, e.g.
            // with 2 pictures and the button, at index 2.
            imgLL.addView(view, l - 1);
        }
    }

    /**
     * Uploads the file as the "pic" part, with the token in the query string; on success it stores
     * a copy and a thumbnail under the folder for the returned name, then shows the thumbnail.
     */
    private void uploadPic(final String localPath) {
        final File file = new File(localPath);
        Map<String, String> paramsMap = new HashMap<String, String>();
        String url = "https://www.school-messaging.example/app/teacher/teacher.app" + "?s=uploadMsgPic&token=" + ((ABDApplication) getApplication()).getToken_2(this);
        new GKHttp(this).requestFileReJSONObjectAsync(url, 1, paramsMap, "pic", file, this, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                // A null or failed result ends here without any message, and the picture is not
                // added.
                if (result == null) {
                    return;
                }
                if (HttpReturnJsonUtil.isSuccess(result)) {
                    try {
                        String fileName = result.getString("fileName");
                        String dir = StringConstant.getMsgPicPath(fileName);
                        String thumbnailName = StringConstant.getMsgPicThumbnailName(fileName);
                        // The server-supplied names are used only if both resolve to files
                        // directly inside dir; otherwise nothing is written or shown.
                        if (!isDirectChild(dir, fileName) || !isDirectChild(dir, thumbnailName)) {
                            return;
                        }
                        ImageUtil.copyPicTo(file, dir, fileName);
                        Bitmap thumbnailBitmap = ImageUtil.getMsgPicCutThumbnailBitmap(file);
                        ImageUtil.createFile(thumbnailBitmap, dir, thumbnailName);
                        showPic(fileName, thumbnailBitmap, localPath);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * True only if name is a single path element that, once the paths are made canonical, sits
     * directly inside dir.
     */
    private static boolean isDirectChild(String dir, String name) throws IOException {
        // Rejects null or empty values and names with separators: for "a/b" the name part is "b",
        // which differs from "a/b".
        if (dir == null || name == null || name.length() == 0 || !name.equals(new File(name).getName())) {
            return false;
        }
        // Canonical forms resolve "." and ".." segments: for the name ".." the target becomes
        // dir's parent, whose parent is not base, so the result is false.
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    /**
     * Created on first use and reused for the activity's lifetime.
     */
    private MsgTypeDialog msgTypeDialog;
    private ImageMenu imageMenu;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending camera file name, which onCreate reads back.
        outState.putString("photoName", photoName);
    }
}
