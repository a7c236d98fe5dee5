package com.belteZa.main;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.msginfo.MsgInfoTeaReviewsTabActivity;
import com.belteZa.msginfo.MsgReceiveInfoDetailActivity;
import com.belteZa.widget.ZNDImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class MsgPictureTest {
    /** A touch with one or two fingers at (x, y) pairs. */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static boolean showsPicture(ImageView v, int width) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == width;
    }

    @Test
    public void reviewPictureShowsAsThumbnailAndFullScreenAndZooms() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        MenuActivity menu = (MenuActivity) tab(home, "main");
        click(menu, R.id.fun_dp);
        MsgInfoTeaReviewsTabActivity host = next(menu, MsgInfoTeaReviewsTabActivity.class);
        Activity received = host.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rows(received) > 0);
        row(received, rowOf(received, "在校表现：孙丽今天课堂发言积极。")).performClick();
        MsgReceiveInfoDetailActivity detail = next(received, MsgReceiveInfoDetailActivity.class);
        ViewGroup pictures = (ViewGroup) detail.findViewById(R.id.imgLL);
        assertEquals(1, pictures.getChildCount());
        waitUntil(() -> showsPicture((ImageView) pictures.getChildAt(0).findViewById(R.id.img), 64));

        pictures.getChildAt(0).performClick();
        ImageShowActivity show = next(detail, ImageShowActivity.class);
        ZNDImageView image = (ZNDImageView) show.findViewById(R.id.image);
        waitUntil(() -> showsPicture(image, 64));
        image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 300, 300));
        assertTrue(image.isChanged());
        show.onBackPressed();
        assertFalse(image.isChanged());
        assertFalse(show.isFinishing());
        show.onBackPressed();
        assertTrue(show.isFinishing());
    }
}
