package com.uzmap.pkg.uzmodules.uzListView.data;

/**
 * One button of a list item's slide-out button row, as parsed from the module's btns parameter.
 */
public class ButtonInfo {
	/**
	 * Fields start at Java defaults (0 or null) until filled from the btns parameter.
	 */
	public int bg;
	public int highlightColor;
	public String icon;
	public String title;
	public int titleColor;
	public int titleSize;
}
