/*
 * Search bar layout made clickable as a whole, so a click listener set on it fires for taps
 * anywhere inside. It also clears its text.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 搜索栏：整个控件可点击，点击事件交给外部设置的监听（打开搜索页）
 */
public class searchView extends LinearLayout {

    TextView searchText;

    public searchView(Context context) {
        super(context);
        initView(context);
    }

    public searchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates the layout into this LinearLayout, so search_text can be found on this view
        // right after.
        LayoutInflater.from(context).inflate(R.layout.view_search, this);
        searchText = findViewById(R.id.search_text);
        // Without this, taps on the child views would not reach an OnClickListener set on the bar.
        setClickable(true);
    }

    public void clearText() {
        searchText.setText("");
    }
}
