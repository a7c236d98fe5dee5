/*
 * Shows one student's contact record, fetched by the id passed in the launching intent. The
 * teacher can edit or delete the record when the student's class id appears in the application's
 * mBanji list; otherwise it is shown read-only. onCreate sets up the header and the retry text and
 * calls queryContact, whose callback passes a successful reply to initContactView, which fills
 * either the edit or the view layout and attaches the button handlers. The fields gender,
 * mYear/mMonth/mDay, parentName and parentPhone are shared between the reply, the picker and
 * gender handlers, and the save request. On back, the screen returns a refresh result with the id
 * and the current parent name and phone; when the record is missing or has been deleted, it
 * returns a delete result with the id instead.
 */
package com.belteZa.teacher.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import com.belteZa.teacher.widget.TchContactSelectDateView;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.TDAlertDialog;
import com.belteZa.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state in instance fields rather than locals so that the listeners created inside
 * initContactView can still read and change it after that method has returned.
 */
public class TchContactInfoActivity extends WaitDialogActivity {

    /**
     * Container for the spinner and the retry text; it is visible while a query runs and after a
     * query fails.
     */
    private LinearLayout waitingLL;
    /**
     * Retry text, shown only after a failed query; tapping it runs queryContact again.
     */
    private TextView refreshTV;
    /**
     * Read-only layout, used when the student's class is not found in the mBanji list.
     */
    private LinearLayout viewLayout;
    /**
     * Editable layout, used when the student's class is found in the mBanji list.
     */
    private LinearLayout editLayout;

    private ProgressBar waitingPB;

    /**
     * Birthday as Calendar fields, so mMonth is zero-based (0 to 11); the save request sends these
     * values, not the text on screen.
     */
    private int mYear, mMonth, mDay;

    /**
     * Taken from the "id" intent extra and sent with every request; it is also returned in every
     * result intent.
     */
    private String studentId = null;

    /**
     * Created lazily on the first birthday tap and reused afterwards, so its listener keeps the
     * birthdayT view captured the first time.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Null until a query succeeds; after that it changes only when a save succeeds, which is why
     * onBackPressed can return it as the saved value.
     */
    private String parentName = null;
    private String parentPhone = null;
    /**
     * 1 selects the male icon; the edit form turns any other value into 2, which is then sent
     * as-is in the save request.
     */
    private int gender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header block below reuses shared title bar views and routes the back icon through
        // onBackPressed, so it also returns the refresh result.
        setContentView(R.layout.t_contactdetail);

        {
            TextView headtitle = (TextView) findViewById(R.id.headtitle);
            headtitle.setText("通讯录");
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

        // Read before the first query, because queryContact sends this id.
        studentId = getIntent().getStringExtra("id");

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        viewLayout = (LinearLayout) findViewById(R.id.viewlayout);
        editLayout = (LinearLayout) findViewById(R.id.editlayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

        // The retry handler restarts the whole query, and queryContact resets every layout's
        // visibility first, so a retry starts from the waiting state.
        refreshTV.setText("点击屏幕\u3000重新加载");
        refreshTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                queryContact();
            }
        });

        queryContact();
    }

    /**
     * Resets the screen to the waiting state and asks the server for the student; each result has
     * its own branch: a null reply or a failure shows the retry text, and success hides the
     * waiting layout and builds the record views.
     */
    private void queryContact() {
        // Both record layouts are hidden here, and initContactView later makes only one of them
        // visible.
        waitingLL.setVisibility(View.VISIBLE);
        viewLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);

        ABDApplication app = (ABDApplication) getApplication();

        // The token map from the application is the base of the request, and the action name and
        // id are added to it.
        Map<String, String> paramsMap = app.getJsonTokenMap(this);

        paramsMap.put("s", "queryStudent");
        paramsMap.put("id", studentId);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {
                // A null result and an unsuccessful result are handled the same way: the spinner
                // is hidden and the retry text appears inside the still-visible waiting layout.
                if (result == null) {
                    waitingPB.setVisibility(View.GONE);
                    refreshTV.setVisibility(View.VISIBLE);
                } else if (HttpReturnJsonUtil.isSuccess(result)) {
                    waitingLL.setVisibility(View.GONE);

                    try {
                        // Any exception while reading the reply is swallowed here, so the waiting
                        // layout stays hidden and no record layout appears.
                        initContactView(result);
                    } catch (Exception e) {
                    }
                } else {
                    waitingPB.setVisibility(View.GONE);
                    refreshTV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds the screen from the query reply. A reply without "id" means the record no longer
     * exists, and the screen closes with a delete result. Otherwise the student's class id picks
     * the editable or the read-only form, and each string field is read with getString, which
     * throws JSONException if a key is absent.
     */
    private void initContactView(JSONObject result) throws JSONException {
        if (result.has("id")) {
            String name = result.getString("name");
            String banjiId = result.getString("banjiId");
            String number = result.getString("number");
            gender = result.getInt("gender");
            String birthday = result.getString("birthday");
            parentPhone = result.getString("parentPhone");
            parentName = result.getString("parentName");

            // Defaults to the current date, so when the birthday is empty or cannot be parsed the
            // date fields, and with them the picker's start and the saved date, hold today's date.
            Calendar c = Calendar.getInstance();
            boolean hasBirthday = false;// 是否显示具体生日
            // An empty birthday leaves hasBirthday false, and the empty string is then shown as
            // is.
            if (birthday.length() > 0) {
                hasBirthday = true;
                try {
                    c.setTime(DateUtil.getDateByStr(birthday));
                } catch (Exception e) {
                    // A parse failure keeps the raw birthday string for display, while the date
                    // fields fall back to today.
                    hasBirthday = false;
                }
            }
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            // Reformats a parsed birthday with zero padding; for example year 2010, month 2
            // (March) and day 7 become "2010年03月07日".
            if (hasBirthday) {
                // 取时间
                birthday = mYear + "年" + (mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)) + "月"
                        + (mDay < 10 ? "0" + mDay : mDay) + "日";
            }

            ABDApplication app = (ABDApplication) getApplication();
            // Each entry is read as [class id, class name]; the first entry whose id matches
            // decides that the form is editable and supplies the class name.
            List<String[]> mBanjiList = app.getMbanji();
            boolean isMStudent = false;
            String mBanjiName = null;
            for (String[] ss : mBanjiList) {
                if (banjiId.equals(ss[0])) {
                    isMStudent = true;
                    mBanjiName = ss[1];
                    break;
                }
            }

            if (isMStudent) {
                // 我班学生
                LinearLayout itemView = editLayout;
                editLayout.setVisibility(View.VISIBLE);

                final EditText parentNameE = (EditText) itemView.findViewById(R.id.parentNameE);
                parentNameE.setText(parentName);
                final EditText parentPhoneE = (EditText) itemView.findViewById(R.id.parentPhoneE);
                parentPhoneE.setText(parentPhone);
                final EditText nameE = (EditText) itemView.findViewById(R.id.nameE);
                nameE.setText(name);
                final ImageView iconMale = (ImageView) itemView.findViewById(R.id.iconMale);
                final ImageView iconFemale = (ImageView) itemView.findViewById(R.id.iconFemale);

                // Only 1 counts as male; any other value selects female and is stored as 2, so a
                // later save sends either 1 or 2.
                if (gender == 1) {
                    iconMale.setImageResource    (R.drawable.choose_y);
                    iconFemale.setImageResource(R.drawable.choose_n);
                } else {
                    gender = 2;
                    iconMale.setImageResource(R.drawable.choose_n);
                    iconFemale.setImageResource(R.drawable.choose_y);
                }

                ((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {

                    // Hides the keyboard when a touch starts outside the inputs; returning false
                    // lets the touch carry on to scrolling and other handlers.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                });
                ((ScrollView) itemView.findViewById(R.id.scrolllayoutE)).setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                });

                ((LinearLayout) itemView.findViewById(R.id.genderMale)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Changes only the shared field and the icons; nothing is sent until the
                        // submit button is pressed.
                        gender = 1;
                        iconMale.setImageResource    (R.drawable.choose_y);
                        iconFemale.setImageResource(R.drawable.choose_n);
                    }
                });
                ((LinearLayout) itemView.findViewById(R.id.genderFemale)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        gender = 2;
                        iconMale.setImageResource(R.drawable.choose_n);
                        iconFemale.setImageResource(R.drawable.choose_y);
                    }
                });

                // Shows the formatted birthday, or the raw string when it could not be parsed.
                final TchContactSelectDateView birthdayT = (TchContactSelectDateView) itemView.findViewById(R.id.birthdayE);
                birthdayT.setText(birthday);

                birthdayT.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (datePickerDialog == null) {
                            // The chosen date updates both the shared date fields used by
                            // editContact and the displayed text, with the same zero-padded format
                            // as the initial display.
                            datePickerDialog = new DatePickerDialog(TchContactInfoActivity.this, new DatePickerDialog.DateTimeChosenListener() {

                                @Override
                                public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
                                    mYear = year;
                                    mMonth = month;
                                    mDay = day;

                                    birthdayT.setText(mYear + "年" + (mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)) + "月"
                                            + (mDay < 10 ? "0" + mDay : mDay) + "日");
                                }
                            });
                        }
                        // Moves the reused dialog to the current date fields before showing it, so
                        // it opens on the last chosen or loaded date.
                        datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
                        datePickerDialog.show();
                    }
                });

                final EditText numberE = (EditText) itemView.findViewById(R.id.numberE);
                numberE.setText(number);

                ((TextView) itemView.findViewById(R.id.classNameE)).setText(mBanjiName);

                // Opens the message screen addressed to this student's parent; parentName is read
                // at click time, so a name saved earlier on this screen is used.
                Button contactE = (Button) itemView.findViewById(R.id.contactE);
                contactE.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("totype", 1);
                        i.putExtra("toname", parentName);
                        i.putExtra("toid", studentId);
                        i.putExtra("msgtype", -1);
                        i.setClass(TchContactInfoActivity.this, TchMsgSendActivity.class);
                        startActivity(i);
                    }
                });

                Button submitE = (Button) itemView.findViewById(R.id.submitE);
                submitE.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 验证信息是否完整
                        String parentNameS = parentNameE.getText().toString().trim();
                        // Checks run in a fixed order and stop at the first failure: phone
                        // present, phone format, student name, birthday text, student number; the
                        // parent name may be empty.
                        String phone = parentPhoneE.getText().toString().trim();
                        if (phone.length() < 1) {
                            showShortToast("请输入家长手机");
                        } else {
                            String telRegex = "[1][3-9]\\d{9}";// "[1]"代表第1位为数字1，"[3-9]"代表第二位可以为3～9中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
                            // For example, an 11-digit number starting with 15 passes, while one
                            // starting with 12, or one with only 10 digits, fails.
                            if (!phone.matches(telRegex)) {
                                showShortToast("请输入有效的11位手机号码");
                            } else {
                                String nameS = nameE.getText().toString().trim();
                                if (nameS.length() < 1) {
                                    showShortToast("请输入学生姓名");
                                } else {
                                    // Only checks that the text is not empty; the date that is
                                    // sent comes from mYear, mMonth and mDay.
                                    String birthdayS = birthdayT.getText().toString();
                                    if (birthdayS.length() < 1) {
                                        showShortToast("请输入学生生日");
                                    } else {
                                        // Unlike the other inputs, the number is not trimmed, so a
                                        // value of only spaces passes this check.
                                        String numberS = numberE.getText().toString();
                                        if (numberS.length() < 1) {
                                            showShortToast("请输入学生学号");
                                        } else {
                                            // Gender and the birthday are not passed here;
                                            // editContact reads them from the shared fields.
                                            editContact(parentNameS, phone, nameS, numberS);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                Button deleteE = (Button) itemView.findViewById(R.id.deleteE);
                deleteE.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Deletion runs only after the user confirms in this dialog; the dialog is
                        // dismissed right after the request starts, without waiting for the reply.
                        final TDAlertDialog dlg = new TDAlertDialog(TchContactInfoActivity.this, "确定删除该学生家长吗？");
                        dlg.setSubmitListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                deleteContact();
                                dlg.dismiss();
                            }
                        });
                        dlg.setTitleTxt("学生家长删除");
                        dlg.show();
                    }
                });
            } else {
                // 非我班学生
                List<String[]> nBanjiList = app.getNbanji();

                // Looks up the class name in the nBanji list the same way; if no entry matches,
                // the name stays null.
                String nBanjiName = null;
                for (String[] ss : nBanjiList) {
                    if (banjiId.equals(ss[0])) {
                        nBanjiName = ss[1];
                        break;
                    }
                }

                // Read-only display: gender 1 shows "男" and any other value shows "女", and the
                // birthday shows the same text the edit form would.
                LinearLayout itemView = viewLayout;
                viewLayout.setVisibility(View.VISIBLE);

                ((TextView) itemView.findViewById(R.id.parentNameV)).setText(parentName);
                ((TextView) itemView.findViewById(R.id.parentPhoneV)).setText(parentPhone);

                ((TextView) itemView.findViewById(R.id.nameV)).setText(name);
                ((TextView) itemView.findViewById(R.id.genderV)).setText(gender == 1 ? "男" : "女");
                ((TextView) itemView.findViewById(R.id.birthdayV)).setText(birthday);

                ((TextView) itemView.findViewById(R.id.numberV)).setText(number);
                ((TextView) itemView.findViewById(R.id.classNameV)).setText(nBanjiName);

                Button contactV = (Button) itemView.findViewById(R.id.contactV);
                contactV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("totype", 1);
                        i.putExtra("toname", parentName);
                        i.putExtra("toid", studentId);
                        i.putExtra("msgtype", -1);
                        i.setClass(TchContactInfoActivity.this, TchMsgSendActivity.class);
                        startActivity(i);
                    }
                });
            }
        } else {
            // The record is gone, so the caller receives a delete result with this id and can drop
            // the entry before this screen closes.
            showShortToast("学生家长信息不存在");
            Intent data = new Intent();
            data.putExtra("id", studentId);
            setResult(TchContactsActivity.RESULT_CODE_DELETE, data);
            finish();
        }
    }

    /**
     * Sends the edited record, together with the shared gender and date fields, to the same
     * endpoint as the query. The parameters shadow the fields with the same names, so the fields
     * change only when the server reports success.
     */
    private void editContact(final String parentName, final String parentPhone, final String name, final String number) {
        ABDApplication app = (ABDApplication) getApplication();
        Map<String, String> paramsMap = app.getJsonTokenMap(this);

        paramsMap.put("s", "editStudent");
        paramsMap.put("id", studentId);
        paramsMap.put("parentName", parentName);
        paramsMap.put("parentPhone", parentPhone);
        paramsMap.put("name", name);
        paramsMap.put("number", number);
        // Converts the gender field to a string, which gives "1" or "2" after initContactView.
        paramsMap.put("gender", gender + "");
        // Builds a zero-padded date; for example mYear 2010, mMonth 2 and mDay 7 give
        // "2010-03-07", because Calendar months start at 0.
        paramsMap.put("birthday", mYear + "-" + (mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)) + "-"
                + (mDay < 10 ? "0" + mDay : mDay));

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {
                // A null result is reported with a generic failure message, while a server failure
                // shows the server's error text.
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("学生家长保存成功");
                        // Only the parent name and phone are copied back, because these are the
                        // values onBackPressed returns to the caller.
                        TchContactInfoActivity.this.parentName = parentName;
                        TchContactInfoActivity.this.parentPhone = parentPhone;
                    } else {
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }

    /**
     * Asks the server to delete this student by id; on success it closes the screen with a delete
     * result, and on failure it stays open and shows a message.
     */
    private void deleteContact() {
        ABDApplication app = (ABDApplication) getApplication();
        Map<String, String> paramsMap = app.getJsonTokenMap(this);

        paramsMap.put("s", "deleteStudent");
        paramsMap.put("id", studentId);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("学生家长删除成功");

                        Intent data = new Intent();
                        data.putExtra("id", studentId);
                        // Returns the same code and id as the missing-record case, so the caller
                        // handles both the same way.
                        setResult(TchContactsActivity.RESULT_CODE_DELETE, data);
                        finish();
                    } else {
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }

    /**
     * Returns the id and the last saved parent name and phone, which may still be null if no query
     * succeeded, so the caller can update its list entry.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("id", studentId);
        data.putExtra("parentName", parentName);
        data.putExtra("parentPhone", parentPhone);
        // setResult must come before super.onBackPressed, which finishes the activity; otherwise
        // this result would not be delivered.
        setResult(TchContactsActivity.RESULT_CODE_REFRESH, data);
        super.onBackPressed();
    }
}
