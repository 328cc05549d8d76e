/*
 * Stand-in for the Android-PickerView library's date listener: the chosen date and the view
 * (the submit button) that confirmed it.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
