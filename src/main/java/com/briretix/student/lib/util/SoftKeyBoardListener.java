/*
 * Detects soft keyboard show and hide events by watching the decor view's visible height on every
 * global layout pass. The first pass records the starting height. After that, any change larger
 * than 200 px in either direction is reported to the listener with the size of the change, and
 * becomes the new reference height. Smaller changes are ignored and leave the reference unchanged.
 */
package com.briretix.student.lib.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘弹出/收起：根据 decor view 可见区域高度的变化判断
 */
public class SoftKeyBoardListener {
    /**
     * Threshold in raw pixels; height changes at or below it, such as a status or navigation bar
     * change, do not count as a keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private final View rootView;
    /**
     * Zero means no layout pass has been seen yet; the first pass only stores a value here.
     */
    private int rootViewVisibleHeight;
    private final OnSoftKeyBoardChangeListener listener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener l) {
        listener = l;
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                // Example: a reference of 1920 with a visible height of 1100 reports
                // keyBoardShow(820); returning to 1920 then reports keyBoardHide(820).
                if (rootViewVisibleHeight - visibleHeight > MIN_KEYBOARD_HEIGHT) {
                    int h = rootViewVisibleHeight - visibleHeight;
                    rootViewVisibleHeight = visibleHeight;
                    listener.keyBoardShow(h);
                } else if (visibleHeight - rootViewVisibleHeight > MIN_KEYBOARD_HEIGHT) {
                    int h = visibleHeight - rootViewVisibleHeight;
                    rootViewVisibleHeight = visibleHeight;
                    listener.keyBoardHide(h);
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        // The instance is not kept by the caller; the layout listener registered in the
        // constructor holds it.
        new SoftKeyBoardListener(activity, listener);
    }
}
