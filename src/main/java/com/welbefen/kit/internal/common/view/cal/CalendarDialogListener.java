/*
 * Receives the date string that the calendar dialog builds when OK is pressed.
 */
package com.welbefen.kit.internal.common.view.cal;

public abstract interface CalendarDialogListener {

	public abstract void selectedDate(String result);
}
