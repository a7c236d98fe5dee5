/*
 * Lets a teacher edit one class, identified by the "id" intent extra. On create it hides the soft
 * keyboard on taps and requests the class's current data along with the selectable teachers,
 * grades and courses. A successful response goes to initBanjiInfo, which fills the name, grade,
 * enrollment-year and head-teacher fields and builds one removable course-teacher row per existing
 * assignment; a failed one shows a tap-to-reload text. The submit button calls editBanji, which
 * checks the ids held in gradeValue, leaderTeacherValue and mYear, turns every row in courseLayout
 * into JSON and posts the edit. Before a load succeeds, gradeValue is still null, so submitting
 * only shows the grade toast.
 */
package com.belteZa.teacher.admin.managecenter;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.belteZa.teacher.widget.TchBanjiListBoxDialog;
import com.belteZa.teacher.widget.TchContactSelectDateView;
import com.belteZa.teacher.widget.TchContactSelectTextView;
import com.belteZa.teacher.widget.TchShortItemListBox;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.YearPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级编辑
 */
public class TchBanjiEditActivity extends WaitDialogActivity {

    /* 滚动视图 */
    private ScrollView scrolllayout;

    /* 主视图 */
    private LinearLayout showLayout;
    /* 操作等待视图 */
    private LinearLayout waitingLL;
    /* 刷新TextView */
    private TextView refreshTV;
    /* 刷新等待progress */
    private ProgressBar waitingPB;

    /**
     * Holds the course-teacher rows, each an inflated t_banji_courseteacher_item. editBanji reads
     * its children in order, so the order of the rows here is the order they are sent in.
     */
    private LinearLayout courseLayout;

    /** 班级名称 输入框 */
    private EditText name;

    private TchContactSelectTextView leaderTeacher;
    private TchContactSelectTextView grade;
    private TchContactSelectDateView yearL;

    /**
     * Both dialogs are built on the first click that finds a non-empty list and then reused; later
     * clicks only pass the list to them again.
     */
    private TchBanjiListBoxDialog leaderTeacherPickerDialog;
    private TchBanjiListBoxDialog gradePickerDialog;
    /**
     * Hold the selected ids, not the display names. They stay null until a server value matches a
     * list entry or the user picks one, and editBanji rejects null or empty.
     */
    private String leaderTeacherValue = null;
    private String gradeValue = null;
    /**
     * Enrollment year; null means none chosen, and then the year picker opens at the current
     * calendar year.
     */
    private Integer mYear = null;
    private YearPickerDialog yearPickerDialog;

    private ABDApplication app;

    /**
     * Sent as "id" in both the query and the edit request.
     */
    private String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_banjiedit);

        // mainlayout 点击空白部分 隐藏输入法
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
        // Only ACTION_DOWN hides the keyboard, and returning false leaves the event unconsumed, so
        // the touch still goes on to other handlers.
        mainlayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });


        //scrolllayout 点击空白部分 隐藏输入法
        scrolllayout = (ScrollView) findViewById(R.id.scrolllayout);
        // Same keyboard-hiding handler on the scroll view; returning false keeps the event
        // unconsumed here as well.
        scrolllayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        app = (ABDApplication) getApplication();

        // title
        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("班级信息");
        headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // init value
        {
            // A missing extra leaves id null, and it is put into the request params as is.
            id = getIntent().getStringExtra("id");
        }

        // 初始化布局
        {
            // 刷新等待
            waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
            // 主视图
            showLayout = (LinearLayout) findViewById(R.id.showLayout);
            // 刷新提示
            refreshTV = (TextView) findViewById(R.id.waitingFailText);
            waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
            refreshTV.setText("点击屏幕　重新加载");
            // This text is only made visible after a failed load, so tapping it runs the whole
            // query again.
            refreshTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    queryBanjiInfoForEdit();
                }
            });
        }

        // 提交按钮
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editBanji();
            }
        });

        // request
        queryBanjiInfoForEdit();
    }

    /**
     * 基础数据查询请求  老师 科目 年级
     */
    private void queryBanjiInfoForEdit() {
        //显示等待界面
        waitingLL.setVisibility(View.VISIBLE);
        // Switches to the waiting state: form hidden, spinner shown, reload text hidden until the
        // outcome is known.
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);

        // params
        Map<String, String> paramsMap = app.getJsonTokenMap(this);
        // "s" names the server action and is added on top of the map returned by getJsonTokenMap.
        paramsMap.put("s", "queryBanjiInfoForEdit");
        paramsMap.put("id", id);

        // 提交请求
        new GKHttp(this).requestReJSONObjectAsync("https://www.app-host.example/app/teacher/teacher.app",
                false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject jo) {
                        // A null response and an unsuccessful result end in the same state: the
                        // waiting layout stays, the spinner is hidden and the reload text is
                        // shown.
                        if (null == jo) {
                            waitingPB.setVisibility(View.GONE);
                            refreshTV.setVisibility(View.VISIBLE);
                        } else {
                            //是否查询成功
                            boolean isSuccess = HttpReturnJsonUtil.isSuccess(jo);
                            if (isSuccess) {
                                // The waiting layout is hidden before parsing, and showLayout is
                                // only made visible if initBanjiInfo returns without throwing.
                                waitingLL.setVisibility(View.GONE);

                                try {
                                    initBanjiInfo(jo);
                                    showLayout.setVisibility(View.VISIBLE);
                                } catch (Exception ignored) {
                                }
                            } else {
                                waitingPB.setVisibility(View.GONE);
                                refreshTV.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Reads each key with getString or getJSONArray, which throw JSONException when a key is
     * missing, so a response without any one of them stops parsing at that point. The course,
     * teacher and grade lists are final locals captured by the click listeners created here.
     */
    private void initBanjiInfo(JSONObject jo) throws JSONException {
        String gradeId = jo.getString("gradeId");
        String yearS = jo.getString("ruXueNianFen");
        // These three ids are compared with the list entries below to choose each field's starting
        // selection.
        String leaderTeacherId = jo.getString("leaderTeacherId");

        // courses
        final List<String[]> courseList = new ArrayList<>();
        {
            JSONArray coursesJa = jo.getJSONArray("courses");
            // Every list built here holds {id, label} pairs; the dialogs and list boxes treat
            // index 0 as the value and index 1 as the shown text.
            for (int i = 0, l = coursesJa.length(); i < l; ++i) {
                JSONObject courseJo = coursesJa.getJSONObject(i);
                courseList.add(new String[]{
                        courseJo.getString("id"),
                        courseJo.getString("courseName")
                });
            }
        }

        // leaderTeacher
        leaderTeacher = (TchContactSelectTextView) findViewById(R.id.leaderTeacher);
        final List<String[]> teacherList = new ArrayList<>();
        {
            JSONArray teachersJa = jo.getJSONArray("teachers");
            for (int i = 0, l = teachersJa.length(); i < l; ++i) {
                JSONObject teacherJo = teachersJa.getJSONObject(i);
                String tId = teacherJo.getString("id");
                String tName = teacherJo.getString("teacherName");
                teacherList.add(new String[]{tId, tName});

                // If no teacher id equals leaderTeacherId, the field stays blank and
                // leaderTeacherValue unset. For example, a leader id "7" with teacher ids "3" and
                // "5" leaves the value null, so submit asks for a head teacher.
                if (tId.equals(leaderTeacherId)) {
                    leaderTeacher.setText(tName);
                    leaderTeacherValue = leaderTeacherId;
                }
            }
        }

        // grade
        grade = (TchContactSelectTextView) findViewById(R.id.grade);
        final List<String[]> gradeList = new ArrayList<>();
        {
            JSONArray gradesJa = jo.getJSONArray("grades");
            for (int i = 0, l = gradesJa.length(); i < l; ++i) {
                JSONObject gradeJo = gradesJa.getJSONObject(i);
                String gId = gradeJo.getString("id");
                String gName = gradeJo.getString("gradeName");
                gradeList.add(new String[]{gId, gName});

                // Same matching for the grade: with no matching id, gradeValue stays null and
                // submit stops at the grade check.
                if (gId.equals(gradeId)) {
                    grade.setText(gName);
                    gradeValue = gId;
                }
            }
        }
        grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty grade list shows a toast instead of opening an empty dialog.
                if (gradeList.size() == 0) {
                    showShortToast("没有可供选择的年级");
                } else {
                    if (gradePickerDialog == null) {
                        gradePickerDialog = new TchBanjiListBoxDialog(TchBanjiEditActivity.this,
                                new TchBanjiListBoxDialog.OnDataSelectListener() {
                                    @Override
                                    public void onDataSelect(String[] data) {
                                        // A pick shows the name in the field and stores the id in
                                        // gradeValue, which editBanji sends as gradeId.
                                        grade.setText(data[1]);
                                        gradeValue = data[0];
                                    }
                                },
                                gradeList);
                    } else {
                        gradePickerDialog.setTextList(gradeList);
                    }
                    gradePickerDialog.show();
                }
            }
        });

        // name
        name = (EditText) findViewById(R.id.name);
        name.setText(jo.getString("name"));

        // year
        yearL = (TchContactSelectDateView) findViewById(R.id.year);
        yearL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built once, on the first click; later clicks reuse the same dialog.
                if (yearPickerDialog == null) {
                    yearPickerDialog = new YearPickerDialog(TchBanjiEditActivity.this,
                            new YearPickerDialog.DateTimeChosenListener() {
                                @Override
                                public void onDateTimeChosen(int yearP, int monthP, int dateP, int hourP, int minuteP) {
                                    // Only the year argument is used; month, date, hour and minute
                                    // are ignored.
                                    mYear = yearP;
                                    yearL.setText(mYear + "年");
                                }
                            });
                }

                int showYear;
                // The picker opens at the year already chosen, or at the current year when mYear
                // is still null.
                if (mYear == null) {
                    Calendar calendar = Calendar.getInstance();
                    showYear = calendar.get(Calendar.YEAR);
                } else {
                    showYear = mYear;
                }
                yearPickerDialog.updateDateTime(showYear, 2, 3, 4, 5);
                yearPickerDialog.show();
            }
        });
        // A value that Integer.valueOf can't parse, such as "abc", throws NumberFormatException.
        // It is caught, mYear stays null and no label is set, so the user must pick a year before
        // submitting.
        if (yearS != null) {
            try {
                mYear = Integer.valueOf(yearS);
                yearL.setText(mYear + "年");
            } catch (Exception ignored) {
            }
        }
        leaderTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty teacher list shows a toast instead of opening the dialog.
                if (teacherList.size() == 0) {
                    showShortToast("没有可供选择的老师");
                } else {
                    if (leaderTeacherPickerDialog == null) {
                        leaderTeacherPickerDialog = new TchBanjiListBoxDialog(TchBanjiEditActivity.this,
                                new TchBanjiListBoxDialog.OnDataSelectListener() {
                                    @Override
                                    public void onDataSelect(String[] data) {
                                        // A pick shows the teacher's name and stores the id in
                                        // leaderTeacherValue, sent as leaderTeacherId.
                                        leaderTeacher.setText(data[1]);
                                        leaderTeacherValue = data[0];
                                    }
                                },
                                teacherList);
                    } else {
                        leaderTeacherPickerDialog.setTextList(teacherList);
                    }
                    leaderTeacherPickerDialog.show();
                }
            }
        });

        courseLayout = (LinearLayout) findViewById(R.id.courseLayout);
        // 初始化值
        {
            // Each courseTeachers entry becomes one row. Both selectors start at ("", "0") and are
            // replaced only when an id matches. For example, a courseId "4" missing from
            // courseList keeps the empty label and value "0", which is then sent back as courseId
            // "0".
            JSONArray courseTeachersJa = jo.getJSONArray("courseTeachers");
            for (int i = 0, l = courseTeachersJa.length(); i < l; ++i) {
                JSONObject courseTeacherJo = courseTeachersJa.getJSONObject(i);
                String cId = courseTeacherJo.getString("courseId");
                String tId = courseTeacherJo.getString("teacherId");

                // Inflated with a null parent and added to courseLayout at the end of the loop;
                // itemView is final so the delete listener can remove this exact row.
                final LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.t_banji_courseteacher_item, null);

                TchShortItemListBox courseChoose = (TchShortItemListBox) itemView.findViewById(R.id.courseChoose);
                courseChoose.setNullMsg("没有可供选择的科目");
                courseChoose.setAdapterList(courseList);
                courseChoose.initDefault("", "0");
                for (String[] ss : courseList) {
                    if (cId.equals(ss[0])) {
                        courseChoose.initDefault(ss[1], ss[0]);
                        break;
                    }
                }

                TchShortItemListBox teacherChoose = (TchShortItemListBox) itemView.findViewById(R.id.teacherChoose);
                teacherChoose.setNullMsg("没有可供选择的老师");
                teacherChoose.setAdapterList(teacherList);
                teacherChoose.initDefault("", "0");
                for (String[] ss : teacherList) {
                    if (tId.equals(ss[0])) {
                        teacherChoose.initDefault(ss[1], ss[0]);
                        break;
                    }
                }

                // Removes only this row; because editBanji reads the current children, a deleted
                // row is not sent.
                itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        courseLayout.removeView(itemView);
                    }
                });

                courseLayout.addView(itemView);
            }
        }
        // Adds a blank row whose selectors both start at ("", "0") and share the same course and
        // teacher lists as the loaded rows.
        findViewById(R.id.tAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LinearLayout itemView = (LinearLayout) LayoutInflater.from(TchBanjiEditActivity.this)
                        .inflate(R.layout.t_banji_courseteacher_item, null);
                TchShortItemListBox courseChoose = (TchShortItemListBox) itemView.findViewById(R.id.courseChoose);
                courseChoose.setNullMsg("没有可供选择的科目");
                courseChoose.setAdapterList(courseList);
                courseChoose.initDefault("", "0");
                TchShortItemListBox teacherChoose = (TchShortItemListBox) itemView.findViewById(R.id.teacherChoose);
                teacherChoose.setNullMsg("没有可供选择的老师");
                teacherChoose.setAdapterList(teacherList);
                teacherChoose.initDefault("", "0");
                itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        courseLayout.removeView(itemView);
                    }
                });
                courseLayout.addView(itemView);

                // Posted so the scroll runs on a later pass of the main loop, after the new row
                // has been added; fullScroll then brings the bottom of the form, where the row
                // sits, into view.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrolllayout.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    /**
     * Checks grade, name, year and head teacher in that order. The first failing check shows its
     * toast and returns without sending anything.
     */
    private void editBanji() {
        if (gradeValue == null || gradeValue.length() < 1) {
            showShortToast("请选择年级");
            return;
        }
        // Trimmed, so a name of only spaces counts as empty.
        String nameS = name.getText().toString().trim();
        if (nameS.length() < 1) {
            showShortToast("请输入班级名称");
            return;
        }
        if (mYear == null) {
            showShortToast("请选择入学年份");
            return;
        }
        if (leaderTeacherValue == null || leaderTeacherValue.length() < 1) {
            showShortToast("请选择班主任");
            return;
        }

        // The result code is set as soon as the checks pass, before any response arrives.
        setResult(TchBanjisActivity.RESULT_CODE_REFRESH);

        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "editBanji");
        paramsMap.put("id", id);
        paramsMap.put("name", nameS);
        paramsMap.put("gradeId", gradeValue);
        // The year is sent as a plain decimal string built from the Integer.
        paramsMap.put("ruXueNianFen", "" + mYear);
        paramsMap.put("leaderTeacherId", leaderTeacherValue);
        // With zero rows the "courseTeachers" key is left out rather than sent as an empty array.
        int l = courseLayout.getChildCount();
        if (l > 0) {
            try {
                JSONArray ja = new JSONArray();
                for (int i = 0; i < l; ++i) {
                    View childView = courseLayout.getChildAt(i);
                    JSONObject jo = new JSONObject();
                    // Each row sends whatever value its selectors hold; an untouched row sends "0"
                    // for both ids.
                    jo.put("courseId", ((TchShortItemListBox) childView.findViewById(R.id.courseChoose)).getSelectedValue());
                    jo.put("teacherId", ((TchShortItemListBox) childView.findViewById(R.id.teacherChoose)).getSelectedValue());

                    ja.put(jo);
                }
                paramsMap.put("courseTeachers", ja.toString());
            } catch (Exception ignored) {
            }
        }

        // start
        new GKHttp(this).requestReJSONObjectAsync("https://www.app-host.example/app/teacher/teacher.app",
                false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject jo) {
                        // A null response shows a generic failure toast and leaves the activity
                        // open, so the user can submit again.
                        if (null == jo) {
                            showShortToast(R.string.toast_http_fail2);
                        } else {
                            // 是否成功
                            boolean isSuccess = HttpReturnJsonUtil.isSuccess(jo);
                            // On success the activity finishes after the toast; otherwise the
                            // server's error message from getErrorMsg is shown and the form stays
                            // as it is.
                            if (isSuccess) {
                                showShortToast("班级修改成功");
                                finish();
                            } else {
                                String error = HttpReturnJsonUtil.getErrorMsg(jo);
                                showShortToast(error);
                            }
                        }
                    }
                });
    }

}
