/*
 * Copies one list row's img, title, subTitle, remark and arrow strings out of a JSON object;
 * optString turns absent keys into empty strings, never null.
 */
package com.uzmap.pkg.uzmodules.uzListView.data;

import org.json.JSONObject;

public class ItemData {
	public String img;
	public String title;
	public String subTitle;
	public String remark;
	public String arrow;

	public ItemData(JSONObject item) {

		img = item.optString("img");
		title = item.optString("title");
		subTitle = item.optString("subTitle");
		remark = item.optString("remark");
		arrow = item.optString("arrow");

	}

}
