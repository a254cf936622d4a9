/*
 * Turns a JSON array of button definitions into ButtonInfo objects in array order, filling
 * defaults for missing keys. A null array yields an empty list.
 */
package com.uzmap.pkg.uzmodules.uzListView.extras;

import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;
import com.uzmap.pkg.uzmodules.uzListView.data.ButtonInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonUtils {

	public static ArrayList<ButtonInfo> parseBtns(JSONArray btns, UZWidgetInfo info) {
		ArrayList<ButtonInfo> btnList = new ArrayList<ButtonInfo>();

		if (btns == null)
			return btnList;

		for (int i = 0; i < btns.length(); i++) {
			ButtonInfo mInfo = new ButtonInfo();
			JSONObject btn = btns.optJSONObject(i);
			mInfo.bg = UZUtility.parseCssColor(btn.optString("bg", "#388e8e"));
			// Falls back to the button's own bg string, so a button without highlightColor keeps
			// the same color when pressed.
			mInfo.highlightColor = UZUtility.parseCssColor(btn.optString("highlightColor", btn.optString("bg", "#388e8e")));
			// makeRealPath resolves the icon path against the widget info.
			mInfo.icon = UZUtility.makeRealPath(btn.optString("icon"), info);
			mInfo.title = btn.optString("title");
			mInfo.titleColor = UZUtility.parseCssColor(btn.optString("titleColor", "#FFFFFF"));
			// The int is turned into a string for parseCssPixel, e.g. the default 12 becomes "12".
			mInfo.titleSize = UZUtility.parseCssPixel(btn.optInt("titleSize", 12) + "");
			btnList.add(mInfo);
		}
		return btnList;
	}

}
