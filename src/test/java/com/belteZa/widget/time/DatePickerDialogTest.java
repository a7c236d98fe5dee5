package com.belteZa.widget.time;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.Ui;
import com.belteZa.login.LoginChooseActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DatePickerDialogTest {
    private static void wheels(View v, List<WheelView> into) {
        if (v instanceof WheelView) into.add((WheelView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) wheels(((ViewGroup) v).getChildAt(i), into);
        }
    }

    @Test
    public void pickerHandsBackTheChosenDateKeptWithinTheMonth() {
        int[] chosen = new int[3];
        DatePickerDialog d = new DatePickerDialog(Ui.open(LoginChooseActivity.class, new Intent()),
                (year, month, day, hour, minute) -> {
                    chosen[0] = year;
                    chosen[1] = month;
                    chosen[2] = day;
                });
        d.updateDateTime(2024, 1, 29, 0, 0);
        d.show();
        List<WheelView> w = new ArrayList<>();
        wheels(d.getWindow().getDecorView(), w);
        w.get(0).setCurrentItem(2025 - 1900);
        d.getWindow().getDecorView().findViewById(R.id.submit).performClick();
        assertArrayEquals(new int[] {2025, 1, 28}, chosen);
    }
}
