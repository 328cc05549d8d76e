/*
 * Stand-in for the Android-PickerView library's options: what TimePickerBuilder collects for
 * TimePickerView. Colours default to the library's.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public String textContentCancel;
    public String textContentConfirm;
    public int textColorCancel = 0xFF057DFF;
    public int textColorConfirm = 0xFF057DFF;
    public int bgColorTitle = 0xFFF5F5F5;
    public int bgColorWheel = 0xFFFFFFFF;
    public boolean cancelable = true;
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public boolean isDialog;
}
