/*
 * Navigation tab button made of an icon, a label and a remind dot inflated from view_navig_button.
 * XML attributes supply the label, a pair of icon resources and a pair of text colors, each
 * ordered unchecked then checked; setChecked picks index 1 when checked and 0 otherwise for both.
 * showNews shows or hides the remind dot.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.student.lib.R;

public class NavigButton extends LinearLayout {
	Context context;
	ImageView img;
	TextView text;
	View view;
	ImageView remind;
	int[] res;
	int[] resColor;
	boolean checked;
	int type;

	public NavigButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		// defStyle is passed as the default style attribute, so a theme style can supply values
		// absent from the XML.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavigButton, defStyle, 0);
		setAttrs(array);
		array.recycle();
	}

	public NavigButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavigButton, 0, 0);
		setAttrs(array);
		array.recycle();
	}

	/**
	 * The type defaults to 1. Type 0 hides the text.
	 */
	private void setAttrs(TypedArray array) {
		setText(array.getString(R.styleable.NavigButton_nb_text));
		setImgRes(new int[] { array.getResourceId(R.styleable.NavigButton_nb_icon_unchecked, 0), array.getResourceId(R.styleable.NavigButton_nb_icon_checked, 0) });
		// Missing color attributes default to 0, which as an ARGB int is fully transparent.
		resColor = new int[] { array.getColor(R.styleable.NavigButton_nb_color_unchecked, 0), array.getColor(R.styleable.NavigButton_nb_color_checked, 0) };
		type = array.getInt(R.styleable.NavigButton_nb_type, 1);
		// checked is still false from init here, so the unchecked color is applied.
		text.setTextColor(checked ? resColor[1] : resColor[0]);
		// Type 0 removes the label from layout with GONE, so it takes no space.
		if (type == 0)
			text.setVisibility(View.GONE);
	}

	public NavigButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.checked = false;
		// Inflated without a root and then added at MATCH_PARENT, so the layout fills this button.
		this.view = inflate(context, R.layout.view_navig_button, null);
		this.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.img = this.findViewById(R.id.img);
		this.remind = this.findViewById(R.id.remind);
		this.text = this.findViewById(R.id.text);
	}

	public void showNews(boolean bool) {
		remind.setVisibility(bool ? View.VISIBLE : View.GONE);
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean bool) {
		checked = bool;
		// res and resColor are filled only by setAttrs, which the attribute constructors call; the
		// icon swap is skipped when fewer than two icons were given.
		if (res.length > 1)
			img.setImageResource(bool ? res[1] : res[0]);
		text.setTextColor(bool ? resColor[1] : resColor[0]);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(listener);

	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public void hideText() {
		this.text.setVisibility(View.GONE);
	}

	public void setImgRes(int[] imgRes) {
		this.res = imgRes;
		// Reads imgRes[1] only when checked, so a single-entry array works only while unchecked.
		img.setImageResource(checked ? imgRes[1] : imgRes[0]);
	}

}
