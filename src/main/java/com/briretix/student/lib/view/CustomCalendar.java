/*
 * Custom month calendar view drawn entirely on a Canvas: a title row with month arrows, a row of
 * weekday labels, then a grid of seven columns. The current year, month and selected day are the
 * view's state. monthChange moves the month and requests a new layout, because the number of week
 * rows, and so the height, can change. Days listed in selectedDays get a dot. A touch is mapped
 * back to the title, weekday or day cell from the same heights used to draw, and reported to the
 * listener. The view does not change the selected day itself.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.ScheduleFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 月历：标题（左右箭头切换月份）、星期栏、日期格子；有课的日期下方画圆点
 */
public class CustomCalendar extends View {

    /**
     * Receives taps. onDayClick is always called with null as its last argument here, and nothing
     * changes the selection until the listener calls setClickDay.
     */
    public interface onClickListener {
        void onLeftRowClick();

        void onRightRowClick();

        void onTitleClick(String title, Date date);

        void onWeekClick(int date, String week);

        void onDayClick(int date, String clickDay, ScheduleFragment.DayFinish month);
    }

    private static final int COLOR_GREEN = Color.parseColor("#03C777");
    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_GRAY = Color.parseColor("#999999");
    private static final int COLOR_DOT = Color.parseColor("#FF8C00");

    onClickListener listener;
    int year;
    /**
     * 1-based, unlike Calendar.MONTH, so every call to Calendar subtracts or adds 1.
     */
    int month;      // 1..12
    int clickDay;
    /**
     * Entries must match formatDay exactly, zero-padded yyyy-MM-dd, or contains() in onDraw never
     * finds them.
     */
    Set<String> selectedDays = new HashSet<>();
    String[] weeks;

    float titleHeight;
    float weekHeight;
    float rowHeight;
    float arrowWidth;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomCalendar(Context context) {
        this(context, null);
    }

    public CustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        clickDay = c.get(Calendar.DAY_OF_MONTH);
        // onDraw and onTouchEvent index 0..6 into this array, in the order of getFirstOffset, so
        // it needs seven labels starting with Sunday.
        weeks = getResources().getStringArray(R.array.view_calendar_weeks);
        titleHeight = dp(48);
        weekHeight = dp(32);
        rowHeight = dp(44);
        arrowWidth = dp(56);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }

    /** 选中某一天 */
    public void setClickDay(int day) {
        clickDay = day;
        invalidate();
    }

    /** 选中的日期 yyyy-MM-dd */
    public String getCurrrentTime() {
        return formatDay(clickDay);
    }

    public int getCurrentYear() {
        return year;
    }

    /** 切换月份，返回新的月份 1..12 */
    public int monthChange(int delta) {
        // Counts months from year zero so that crossing a year is plain integer arithmetic: month
        // 1 with delta -1 gives Y*12 - 1, which is year Y-1, month 12.
        int index = year * 12 + (month - 1) + delta;
        year = index / 12;
        month = index % 12 + 1;
        // Clamps the selection so that, for example, day 31 becomes 30 or 28 in a shorter month.
        clickDay = Math.min(clickDay, getDaysInMonth());
        requestLayout();
        invalidate();
        return month;
    }

    /** 有课的日期 yyyy-MM-dd */
    public void setSelectedDay(List<String> days) {
        selectedDays.clear();
        selectedDays.addAll(days);
        invalidate();
    }

    private String formatDay(int day) {
        // Locale.US keeps ASCII digits, so the string matches the keys in selectedDays in any
        // device locale.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    private String getTitle() {
        return getResources().getString(R.string.view_calendar_title, year, month);
    }

    private Calendar firstDay() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields, so only the year, month and day set next decide
        // the result.
        c.clear();
        c.set(year, month - 1, 1);
        return c;
    }

    private int getDaysInMonth() {
        return firstDay().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** 1号是星期几（0 = 日） */
    private int getFirstOffset() {
        // DAY_OF_WEEK is 1 for Sunday, so this gives the number of blank cells before day 1.
        return firstDay().get(Calendar.DAY_OF_WEEK) - 1;
    }

    private int getRows() {
        // Ceiling of the filled cells divided by 7: an offset of 6 with 31 days gives 43/7 = 6
        // rows, and an offset of 0 with 28 days gives 34/7 = 4.
        return (getFirstOffset() + getDaysInMonth() + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is computed from the row count whatever the height spec; the width takes the
        // spec size.
        int height = (int) (titleHeight + weekHeight + getRows() * rowHeight);
        setMeasuredDimension(width, height);
    }

    private void drawText(Canvas canvas, String text, float cx, float cy) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Shifts the baseline by the font's ascent and descent average so that text is centred
        // vertically on cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float colWidth = width / 7;

        // 标题和左右箭头
        paint.setColor(COLOR_TEXT);
        // Title and arrows share the 17 dp size; the arrows sit centred in zones arrowWidth wide,
        // the same zones onTouchEvent tests.
        paint.setTextSize(dp(17));
        drawText(canvas, getTitle(), width / 2, titleHeight / 2);
        paint.setColor(COLOR_GREEN);
        drawText(canvas, "<", arrowWidth / 2, titleHeight / 2);
        drawText(canvas, ">", width - arrowWidth / 2, titleHeight / 2);

        // 星期
        paint.setColor(COLOR_GRAY);
        // Weekday labels use the same column width as the day grid below.
        paint.setTextSize(dp(13));
        for (int i = 0; i < 7; i++) {
            drawText(canvas, weeks[i], colWidth * i + colWidth / 2, titleHeight + weekHeight / 2);
        }

        // 日期
        Calendar today = Calendar.getInstance();
        // "Today" is highlighted only when the shown year and month are the current ones.
        boolean thisMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) + 1 == month;
        int offset = getFirstOffset();
        int days = getDaysInMonth();
        paint.setTextSize(dp(15));
        for (int day = 1; day <= days; day++) {
            // Linear cell index: with an offset of 3, day 1 falls in row 0, column 3, and day 5 in
            // row 1, column 0.
            int index = offset + day - 1;
            float cx = colWidth * (index % 7) + colWidth / 2;
            float cy = titleHeight + weekHeight + rowHeight * (index / 7) + rowHeight / 2;
            // The selected day wins over today: a green disc with white text. Today alone gets
            // green text.
            if (day == clickDay) {
                paint.setColor(COLOR_GREEN);
                canvas.drawCircle(cx, cy, Math.min(colWidth, rowHeight) / 2 - dp(4), paint);
                paint.setColor(Color.WHITE);
            } else if (thisMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
                paint.setColor(COLOR_GREEN);
            } else {
                paint.setColor(COLOR_TEXT);
            }
            drawText(canvas, String.valueOf(day), cx, cy);
            if (selectedDays.contains(formatDay(day))) {
                // The dot turns white on the selected day so it stays visible on the green disc.
                paint.setColor(day == clickDay ? Color.WHITE : COLOR_DOT);
                canvas.drawCircle(cx, cy + dp(11), dp(2.5f), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, including ACTION_DOWN, keeps the gesture coming to this
        // view so that ACTION_UP arrives. Only the up event is acted on.
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        float colWidth = getWidth() / 7f;
        // Clamped to 0..6 so a touch on the far right edge cannot index past weeks[6].
        int col = Math.max(0, Math.min(6, (int) (x / colWidth)));
        if (y < titleHeight) {
            if (x < arrowWidth) {
                listener.onLeftRowClick();
            } else if (x > getWidth() - arrowWidth) {
                listener.onRightRowClick();
            } else {
                listener.onTitleClick(getTitle(), firstDay().getTime());
            }
        } else if (y < titleHeight + weekHeight) {
            listener.onWeekClick(col, weeks[col]);
        } else {
            int row = (int) ((y - titleHeight - weekHeight) / rowHeight);
            // Reverses the cell index from onDraw: row 0, column 2 with an offset of 3 gives 0, a
            // blank cell, which the range check drops.
            int day = row * 7 + col - getFirstOffset() + 1;
            if (day >= 1 && day <= getDaysInMonth()) {
                listener.onDayClick(day, formatDay(day), null);
            }
        }
        return true;
    }
}
