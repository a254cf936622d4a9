/*
 * Reads the optional markStyle object from the module call and overrides the remark margin, remark
 * color, remark size and arrow size defaults for each key that is present.
 */
package com.uzmap.pkg.uzmodules.uzListView.data;

import android.graphics.Color;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

public class MarkStyle {
	public int badgeColor;
	public int badgeSize;
	public int remarkMargin = UZUtility.dipToPix(10);
	public int remarkColor = Color.BLACK;
	public int remarkSize = 16;
	public int arrowSize = UZUtility.dipToPix(30);

	public MarkStyle(UZModuleContext moduleContext) {

		JSONObject markStyle = moduleContext.optJSONObject("markStyle");

		if (markStyle != null) {

			// The isNull check skips absent or JSON-null keys so the field defaults stay; optInt's
			// fallback applies only when the key holds a non-numeric value.
			if (!markStyle.isNull("remarkMargin")) {
				remarkMargin = UZUtility.parseCssPixel(markStyle.optInt("remarkMargin", 10) + "");
			}
			if (!markStyle.isNull("remarkColor")) {
				remarkColor = UZUtility.parseCssColor(markStyle.optString("remarkColor", "#000000"));
			}
			if (!markStyle.isNull("remarkSize")) {
				remarkSize = UZUtility.parseCssPixel(markStyle.optInt("remarkSize", 16) + "");
			}
			if (!markStyle.isNull("arrowSize")) {
				arrowSize = UZUtility.parseCssPixel(markStyle.optInt("arrowSize", 30) + "");
			}
		}

	}
}
