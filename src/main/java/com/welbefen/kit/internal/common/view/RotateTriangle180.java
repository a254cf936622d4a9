/*
 * An ImageView that animates a half-turn about its centre on each click, alternating between
 * turning to 180 degrees and turning back to 0, and it holds the reached angle afterwards.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RotateTriangle180 extends ImageView {

	/**
	 * True while the image rests at 180 degrees; the click handler flips it only after
	 * showAnimation has read it.
	 */
	boolean is = false;

	public RotateTriangle180(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAnimation(RotateTriangle180.this);
				is = !is;
			}
		});

	}

	public void showAnimation(View view) {
		// 设置动画中心点相对于当前view的坐标点
		float pivotX = view.getWidth() / 2.f;
		float pivotY = view.getHeight() / 2.f;
		RotateAnimation an;
		if (is) {
			an = new RotateAnimation(180, 0, pivotX, pivotY);
		} else {
			an = new RotateAnimation(0, 180, pivotX, pivotY);
		}
		an.setDuration(500);
		// fillAfter keeps the final angle once the 500 ms animation ends; without it the image
		// would snap back to its unrotated drawing.
		an.setFillAfter(true);
		view.startAnimation(an);
	}
}
