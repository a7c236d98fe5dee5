/*
 * Wraps a PopupWindow as a simple full-window dialog. setView creates the window, and show,
 * dismiss and isShowing act on it. Until setView has been called, they do nothing or return false.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class PopDialog {
    protected PopupWindow pop;

    public void setView(View layout) {
        // The -1 sizes are MATCH_PARENT; both show methods later replace them with concrete
        // dimensions.
        this.pop = new PopupWindow(layout, -1, -1);
        this.pop.setOutsideTouchable(false); //控制点击弹出窗口外部区域不会自动关闭它
        this.pop.setFocusable(true); // 给它一个焦点
    }

    public void show(Activity activity) {
        if (this.pop != null) {
            View view = activity.getWindow().findViewById(android.R.id.content);
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            // Sizing to the visible display frame keeps the popup within the part of the window
            // not covered by system decorations.
            this.pop.setWidth(rect.width());
            this.pop.setHeight(rect.height());
            this.pop.showAtLocation(view, Gravity.CENTER, 0, 85);
        }
    }

    public void show(Activity activity, int width, int height) {
        if (this.pop != null) {
            View view = activity.getWindow().findViewById(android.R.id.content);
            this.pop.setWidth(width);
            this.pop.setHeight(height);
            this.pop.showAtLocation(view, Gravity.CENTER, 0, 85);
        }
    }

    public void dismiss() {
        if (this.pop != null) {
            this.pop.dismiss();
        }
    }

    public boolean isShowing() {
        return this.pop != null ? this.pop.isShowing() : false;
    }
}
