/*
 * Shows a popup for editing an alarm: a time, a set of weekdays and a ring tone, seeded from the
 * constructor's arguments. Each control keeps its current value in the view itself: the time as
 * text in clockTimeTxt, the ring id as the tag of ringTxt, and each day's selection as a 0 or 1
 * tag on its TextView. Time and ring changes come back from a time picker and a RingSelectPopMenu.
 * On submit the day tags are folded back into a bitmask and passed, with the time text and ring
 * id, to the subclass's submit.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.widget.time.HourMinuteTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class ClockSettingSetDialog extends PopDialog {

	/**
	 * Shared by all instances and filled once when the class loads; each entry holds ring id,
	 * label and raw sound resource, the order the menu callback reads back through data[0] and
	 * data[1].
	 */
	private static List<Object[]> RING_LIST = new ArrayList<Object[]>();

	private TextView weekDayTxts[];
	private TextView clockTimeTxt;

	private TextView ringTxt;

	protected Activity context;

	/**
	 * Created once per dialog and handed to every RingSelectPopMenu opened from ringTxt.
	 */
	private MediaPlayerRingEx mediaPlayerEx;

	static {
		RING_LIST.add(new Object[] { 0, "铃音1", R.raw.ring_06 });
		RING_LIST.add(new Object[] { 1, "铃音2", R.raw.ring_07 });
		RING_LIST.add(new Object[] { 2, "铃音3", R.raw.ring_08 });
		RING_LIST.add(new Object[] { 3, "铃音4", R.raw.ring_09 });
		RING_LIST.add(new Object[] { 4, "铃音5", R.raw.ring_10 });
	}

	public ClockSettingSetDialog(Activity context, final String clockTimeValue,
			final int weekDay, final int ringId) {
		this.context = context;
		this.mediaPlayerEx = new MediaPlayerRingEx(context);

		LinearLayout view = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.clocksettingsetview, null);

		setView(view);

		ringTxt = (TextView) view.findViewById(R.id.ringTxt);
		ringTxt.setText(getRingText(ringId));
		// The tag holds the selected ring id that submit reads later; the menu callback replaces
		// both the tag and the label.
		ringTxt.setTag(ringId);
		ringTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RingSelectPopMenu menu = new RingSelectPopMenu(ClockSettingSetDialog.this.context,
						new RingSelectPopMenu.OnDataSelectListener() {

							@Override
							public void onDataSelect(Object[] data) {
								ringTxt.setTag((Integer) data[0]);
								ringTxt.setText((String) data[1]);
							}
						}, RING_LIST, mediaPlayerEx);

				menu.show();
			}
		});

		clockTimeTxt = (TextView) view.findViewById(R.id.clockTimeTxt);
		clockTimeTxt.setText(clockTimeValue);
		clockTimeTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				HourMinuteTimePickerDialog dateTimePickerDialog = new HourMinuteTimePickerDialog(
						ClockSettingSetDialog.this.context, new HourMinuteTimePickerDialog.DateTimeChosenListener() {

							@Override
							public void onDateTimeChosen(int year, int month,
									int day, int hourOfDay, int minute) {
								// Zero-pads both fields, so hour 7 and minute 5 become 07:05, the
								// form that the split on ':' below reads back.
								clockTimeTxt.setText(new StringBuilder()
										.append(hourOfDay < 10 ? "0"
												+ hourOfDay : hourOfDay)
										.append(":")
										.append((minute < 10) ? "0" + minute
												: minute).toString());
							}
						});
				// Requires clockTimeTxt to hold two numeric parts around ':'; the picker opens at
				// that hour and minute, while the first three arguments to updateDateTime are
				// fixed values.
				String[] hm = clockTimeTxt.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3,
						Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
				dateTimePickerDialog.show();
			}
		});

		weekDayTxts = new TextView[] {
				(TextView) view.findViewById(R.id.weekDayTxt1),
				(TextView) view.findViewById(R.id.weekDayTxt2),
				(TextView) view.findViewById(R.id.weekDayTxt3),
				(TextView) view.findViewById(R.id.weekDayTxt4),
				(TextView) view.findViewById(R.id.weekDayTxt5),
				(TextView) view.findViewById(R.id.weekDayTxt6),
				(TextView) view.findViewById(R.id.weekDayTxt7) };
		for (final TextView weekDayTxt : weekDayTxts) {
			// Every day starts unselected here; this loop must run before the weekDay bit checks
			// below, or it would clear the days they select.
			weekDayTxt.setTag(0);
			weekDayTxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((Integer) weekDayTxt.getTag() == 1) {
						weekDayTxt.setTextColor(0xFF404040);
						weekDayTxt.setTag(0);
					} else {
						weekDayTxt.setTextColor(0xFF4BBDC2);
						weekDayTxt.setTag(1);
					}
				}
			});
		}

		// each bit of weekDay marks one selected day, in the order of weekDayTxts
		if ((weekDay & 0x01) == 0x01) {
			weekDayTxts[0].setTextColor(0xFF4BBDC2);
			weekDayTxts[0].setTag(1);
		}
		if ((weekDay & 0x02) == 0x02) {
			weekDayTxts[1].setTextColor(0xFF4BBDC2);
			weekDayTxts[1].setTag(1);
		}
		if ((weekDay & 0x04) == 0x04) {
			weekDayTxts[2].setTextColor(0xFF4BBDC2);
			weekDayTxts[2].setTag(1);
		}
		if ((weekDay & 0x08) == 0x08) {
			weekDayTxts[3].setTextColor(0xFF4BBDC2);
			weekDayTxts[3].setTag(1);
		}
		if ((weekDay & 0x10) == 0x10) {
			weekDayTxts[4].setTextColor(0xFF4BBDC2);
			weekDayTxts[4].setTag(1);
		}
		if ((weekDay & 0x20) == 0x20) {
			weekDayTxts[5].setTextColor(0xFF4BBDC2);
			weekDayTxts[5].setTag(1);
		}
		if ((weekDay & 0x40) == 0x40) {
			weekDayTxts[6].setTextColor(0xFF4BBDC2);
			weekDayTxts[6].setTag(1);
		}

		view.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		view.findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rebuilds the mask by adding 2^i for each selected day i, the reverse of
						// the constructor's bit checks: with the first and third day selected this
						// gives 1 + 4 = 5, the same as weekDay 0x01 | 0x04.
						int total = weekDayTxts.length;
						int repeatType = 0;
						for (int i = 0; i < total; i++) {
							if ((Integer) weekDayTxts[i].getTag() == 1) {
								repeatType = repeatType + (int) Math.pow(2, i);
							}
						}

						// The ring id comes from ringTxt's tag, which is the constructor's ringId
						// until a choice in the menu replaces it.
						submit(clockTimeTxt.getText().toString(), repeatType,
								(Integer) ringTxt.getTag());
					}
				});

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					ClockSettingSetDialog.this.dismiss();
				} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) ClockSettingSetDialog.this.context
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume - 1, AudioManager.FLAG_SHOW_UI);

				} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) ClockSettingSetDialog.this.context
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				}

				// False leaves each key unconsumed, so handling continues past this listener.
				return false;
			}
		});
	}

	/**
	 * Maps ids 1 to 4 to their labels; 0 and any value outside 1 to 4 fall through to the first
	 * label, while ringTxt's tag still keeps the id that was passed in.
	 */
	private String getRingText(int Ring) {
		String RingText = "铃音1";
		if (Ring == 1) {
			RingText = "铃音2";
		} else if (Ring == 2) {
			RingText = "铃音3";
		} else if (Ring == 3) {
			RingText = "铃音4";
		} else if (Ring == 4) {
			RingText = "铃音5";
		}
		return RingText;
	}

	public abstract void submit(final String clockTimeValue,
			final int weekDay, final int ringId);

	public void show() {
		super.show(context);
	}
}
