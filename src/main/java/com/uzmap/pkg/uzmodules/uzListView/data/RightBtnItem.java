/*
 * Builds one button view from a ButtonInfo. The constructor calls init, which inflates
 * swip_item_layout and fills its text view with the title, size, color and optional left icon. It
 * then gives the view a background that changes color when pressed. getItem returns the finished
 * view, whose weight of 1 lets sibling buttons in a LinearLayout share space evenly.
 */
package com.uzmap.pkg.uzmodules.uzListView.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.io.InputStream;

public class RightBtnItem {

	private View item;
	private TextView itemTxt;
	private Context context;
	private ButtonInfo info;

	public RightBtnItem(Context context, ButtonInfo info) {
		super();
		this.context = context;
		this.info = info;
		init();
	}

	@SuppressLint("NewApi")
	public void init() {
		item = View.inflate(context, UZResourcesIDFinder.getResLayoutID("swip_item_layout"), null);

		itemTxt = (TextView) item.findViewById(UZResourcesIDFinder.getResIdID("item_txt"));

		itemTxt.setText(info.title);
		itemTxt.setTextSize(info.titleSize);
		itemTxt.setTextColor(info.titleColor);

		if (!TextUtils.isEmpty(info.icon)) {
			InputStream icon = null;
			try {
				// guessInputStream resolves the icon path, and the decoded bitmap is given fixed
				// 20x20 dp bounds, which setCompoundDrawables requires.
				icon = UZUtility.guessInputStream(info.icon);
				Bitmap bitmap = BitmapFactory.decodeStream(icon);
				Drawable d = new BitmapDrawable(bitmap);
				d.setBounds(0, 0, UZUtility.dipToPix(20), UZUtility.dipToPix(20));
				itemTxt.setCompoundDrawables(d, null, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closed only if the stream was opened, including after a successful decode.
			if (icon != null) {
				try {
					icon.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

		}

		itemTxt.setBackground(addStateDrawable(info.bg, info.highlightColor));
		item.setFocusable(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		item.setLayoutParams(params);
	}

	/**
	 * StateListDrawable uses the first matching entry, so the pressed state must come before the
	 * empty set, which matches every state.
	 */
	private StateListDrawable addStateDrawable(int normal, int pressed) {
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressed));
		sd.addState(new int[] {}, new ColorDrawable(normal));
		return sd;
	}

	public View getItem() {
		return item;
	}

	/**
	 * Hex form of hashCode, e.g. a hash of 255 gives "ff".
	 */
	public String getId() {
		return Integer.toHexString(hashCode());
	}

	public TextView getTextView() {
		return itemTxt;
	}

	public void setTitleColor(int titleColor) {

	}

	public boolean selected;

	public static void main(String[] args) {

	}

}
