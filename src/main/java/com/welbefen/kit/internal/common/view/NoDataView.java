/*
 * Builds an empty-state placeholder in code: a centered image above a single-line centered label.
 * The label text comes from the despriction attribute of the nodata styleable.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.logutils.MXLog;

public class NoDataView extends LinearLayout {

	private int iconRes;
	private String despriction;

	public NoDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The array is recycled right after the two values are read, and it must not be used
		// afterwards.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nodata);
		iconRes = ta.getResourceId(R.styleable.nodata_no_data_icon, R.drawable.mx_comm_nodata);
		despriction = ta.getString(R.styleable.nodata_despriction);
		ta.recycle();
		this.setOrientation(LinearLayout.VERTICAL);
		ImageView backgroundView = new ImageView(context);
		LayoutParams backgroundParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backgroundParams.gravity = Gravity.CENTER_HORIZONTAL;
		// If the drawable fails to load, the image view is hidden and the failure is logged,
		// leaving only the label.
		try {
			backgroundView.setBackgroundResource(R.drawable.mx_comm_nodata_no_text);
		} catch (Exception e) {
			backgroundView.setVisibility(GONE);
			MXLog.e("mx_app_warning", e);
		}

		// Converts 18sp to pixels with rounding; for example, a scaledDensity of 2.0 gives 36.5,
		// which truncates to 36.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		MXVariableTextView contentView = new MXVariableTextView(context, 0, 18 * scale + 0.5f);
		contentView.setText(despriction);
		contentView.setSingleLine();
		LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER_HORIZONTAL;
		contentView.setTextColor(context.getResources().getColor(R.color.mx_no_data_text_color));
		this.addView(backgroundView, backgroundParams);
		this.addView(contentView, contentParams);
	}

}
