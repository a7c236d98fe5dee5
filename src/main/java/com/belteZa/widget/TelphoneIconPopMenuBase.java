/*
 * Base for avatar-picker popups. It stores the host activity and listener, has the subclass build
 * the PopupWindow in initView, and offers show and dismiss on that window.
 */
package com.belteZa.widget;

import android.view.Gravity;
import android.widget.PopupWindow;

import com.belteZa.app.WaitDialogActivity;

import java.util.List;

public abstract class TelphoneIconPopMenuBase {
    public static int ICON_TYPE_SYSTEM = 1;
    public static int ICON_TYPE_CUSTOM = 2;

    protected PopupWindow pop;

    protected WaitDialogActivity activity;

    protected IconSelectedListener listener;

    /**
     * 构造器
     */
    public TelphoneIconPopMenuBase(WaitDialogActivity activity, IconSelectedListener listener, List<Object[]> initList) {
        this.activity = activity;
        this.listener = listener;
        // Runs after activity and listener are assigned, because subclasses use both while
        // building the view. initView must also set pop, or show and dismiss throw.
        initView(initList);
    }

    public void show() {
        // Centres the popup over the activity's decor view with no offset.
        pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        pop.dismiss();
    }

    public abstract void initView(List<Object[]> initList);

    public interface IconSelectedListener {
        /**
         * 系统头像入口
         */
        void onSystemIconSelected(String sysIconCode);

        /**
         * 相册入口
         */
        void onLocal();

        /**
         * 拍照入口
         */
        void onPhoto(String photoName);
    }
}
