/*
 * Provides a pop-up dialog for editing eight daily time ranges and applying them to the chosen
 * weekdays. The caller passes a schoolTimeRange array that holds 16 strings per weekday, a start
 * and end for each of the eight ranges. The dialog writes into that same array, so the caller sees
 * the changes through its own reference. updateShow(weekDay) fills the eight range texts and
 * preselects that weekday; it should run before show, because tapping a row parses its current
 * text as "HH:mm-HH:mm". Submit copies the edited ranges into every selected weekday's block,
 * while cancel and back dismiss without writing anything.
 */
package com.belteZa.teacher.admin.phoneset;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.widget.PopDialog;
import com.belteZa.widget.time.FromToHourMinuteTimePickerDialog;

public class SchoolTimeSetDialog extends PopDialog {

    protected Activity context;
    /**
     * For weekday w and range k, the start is at index w*16 + 2*k and the end at w*16 + 2*k + 1;
     * submit overwrites these entries in place.
     */
    private String[] schoolTimeRange;
    /**
     * Each weekday text keeps its selection in its tag, an Integer 0 for not selected or 1 for
     * selected; submit reads these tags.
     */
    private TextView[] schoolTimeRangeTxts, weekDayTxts;
    private LinearLayout[] schoolTimeRangeLLs;

    public SchoolTimeSetDialog(Activity context, String[] schoolTimeRange) {
        this.context = context;
        this.schoolTimeRange = schoolTimeRange;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.t_phoneset_set_str_view, null);
        setView(view);

        schoolTimeRangeTxts = new TextView[] {
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt1),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt2),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt3),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt4),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt5),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt6),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt7),
                (TextView) view.findViewById(R.id.schoolTimeRangeTxt8) };

        schoolTimeRangeLLs = new LinearLayout[] {
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL1),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL2),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL3),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL4),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL5),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL6),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL7),
                (LinearLayout) view.findViewById(R.id.schoolTimeRangeLL8) };

        final int l = schoolTimeRangeLLs.length;
        for (int i = 0; i < l; i++) {
            // The copied index ties each row's listener, and the picker callback inside it, to the
            // range text in the same position.
            final int index = i;
            schoolTimeRangeLLs[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FromToHourMinuteTimePickerDialog dateTimePickerDialog =
                            new FromToHourMinuteTimePickerDialog(
                                    SchoolTimeSetDialog.this.context, new FromToHourMinuteTimePickerDialog.DateTimeChosenListener() {
                                        @Override
                                        public void onDateTimeChosen(int fromHour, int fromMinute, int toHour, int toMinute) {
                                            // A start later than the end is rejected and the text
                                            // is left unchanged, for example 08:30 to 08:15. Equal
                                            // start and end times are accepted.
                                            if (fromHour > toHour ||
                                                    (fromHour == toHour && fromMinute > toMinute)) {
                                                ((WaitDialogActivity) SchoolTimeSetDialog.this.context).showShortToast("开始时间不能大于结束时间");
                                                return;
                                            }

                                            // Hours and minutes below 10 get a leading zero, so 8,
                                            // 5, 9, 0 becomes "08:05-09:00". This is the same
                                            // format that the row click and submit split on "-"
                                            // and ":".
                                            schoolTimeRangeTxts[index].setText(
                                                    (fromHour < 10 ? "0" + fromHour : fromHour)
                                                            + ":"
                                                            + (fromMinute < 10 ? "0" + fromMinute : fromMinute)
                                                            + "-"
                                                            + (toHour < 10 ? "0" + toHour : toHour)
                                                            + ":"
                                                            + (toMinute < 10 ? "0" + toMinute : toMinute));
                                        }
                                    });
                    // The picker opens at the row's current values, parsed back from the displayed
                    // text; for "08:05-09:00" that is 8, 5, 9, 0.
                    String[] fromTo = schoolTimeRangeTxts[index].getText()
                            .toString().split("-");
                    String[] fromHm = fromTo[0].split(":");
                    String[] toHm = fromTo[1].split(":");
                    dateTimePickerDialog.updateDateTime(
                            Integer.valueOf(fromHm[0]), Integer.valueOf(fromHm[1]),
                            Integer.valueOf(toHm[0]), Integer.valueOf(toHm[1]));
                    dateTimePickerDialog.show();
                }
            });
        }

        weekDayTxts = new TextView[] {
                (TextView) view.findViewById(R.id.weekDayTxt1),
                (TextView) view.findViewById(R.id.weekDayTxt2),
                (TextView) view.findViewById(R.id.weekDayTxt3),
                (TextView) view.findViewById(R.id.weekDayTxt4),
                (TextView) view.findViewById(R.id.weekDayTxt5),
                (TextView) view.findViewById(R.id.weekDayTxt6),
                (TextView) view.findViewById(R.id.weekDayTxt7) };

        for (final TextView weekDayTxt : weekDayTxts) {
            // Every weekday starts unselected, and the tag must be set here because the click
            // handler and submit unbox it.
            weekDayTxt.setTag(0);

            weekDayTxt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each tap toggles between selected (tag 1, highlight colour) and not selected
                    // (tag 0, normal colour).
                    if ((Integer) weekDayTxt.getTag() == 1) {
                        weekDayTxt.setTextColor(0xff404040);
                        weekDayTxt.setTag(0);
                    } else {
                        weekDayTxt.setTextColor(0xff4bbdc2);
                        weekDayTxt.setTag(1);
                    }
                }
            });
        }

        view.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dismiss();
                    }
                });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // submit runs before dismiss so the texts are still readable when they are copied
                // into the array.
                submit();
                dismiss();
            }
        });

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of back dismisses, so a single back press dismisses only once
                // and not again on key up.
                if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismiss();
                } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Volume keys step the music stream by one, with the system volume UI shown.
                    AudioManager mAudioManager = (AudioManager) SchoolTimeSetDialog.this.context
                            .getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume - 1, AudioManager.FLAG_SHOW_UI);
                } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AudioManager mAudioManager = (AudioManager) SchoolTimeSetDialog.this.context
                            .getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume + 1, AudioManager.FLAG_SHOW_UI);
                }

                // Returning false leaves every key event unconsumed by this listener, including
                // the ones it has just handled.
                return false;
            }
        });
    }

    /**
     * weekDay is a 0-based index into the seven weekday texts and the seven 16-entry blocks.
     */
    public void updateShow(int weekDay) {
        for (TextView weekDayTxt : weekDayTxts) {
            weekDayTxt.setTextColor(0xff404040);
            weekDayTxt.setTag(0);
        }

        // Only the weekday being shown is preselected, so a plain submit writes back to that
        // weekday alone.
        weekDayTxts[weekDay].setTextColor(0xff4bbdc2);
        weekDayTxts[weekDay].setTag(1);

        int startIndex = weekDay * 16;
        int endIndex = (weekDay + 1) * 16;

        // Each step reads one start and end pair; for weekDay 2 it reads indices 32 to 47, so text
        // 0 gets entries 32 and 33 and text 7 gets entries 46 and 47.
        for (int i = startIndex; i < endIndex; i += 2)
            schoolTimeRangeTxts[(i -  startIndex) / 2].setText(schoolTimeRange[i]
                    + "-" + schoolTimeRange[i + 1]);
    }

    private void submit() {
        // Holds the eight edited ranges as start and end pairs, in the same order as one weekday's
        // block.
        String[] oneWeekSchoolTimeRange = new String[16];

        int i = 0;
        int l = schoolTimeRangeTxts.length;

        for (; i < l; i++) {
            String[] fromTo = schoolTimeRangeTxts[i].getText().toString()
                    .split("-");
            // Range i goes to slots 2i and 2i+1; for example, the text "07:30-08:10" at i = 1
            // fills slots 2 and 3.
            oneWeekSchoolTimeRange[i * 2] = fromTo[0];
            oneWeekSchoolTimeRange[i * 2 + 1] = fromTo[1];
        }

        i = 0;
        l = weekDayTxts.length;

        for (; i < l; i++) {
            // Several weekdays may be selected; each receives an identical copy of the 16 values,
            // and unselected weekdays keep their old entries.
            if ((Integer) weekDayTxts[i].getTag() == 1) {
                int startIndex = i * 16;
                int endIndex = (i + 1) * 16;
                for (int j = startIndex; j < endIndex; j++) {
                    schoolTimeRange[j] = oneWeekSchoolTimeRange[j - startIndex];
                }
            }
        }
    }

    public void show() {
        // Delegates to the PopDialog show with the activity given at construction.
        super.show(context);
    }
}
