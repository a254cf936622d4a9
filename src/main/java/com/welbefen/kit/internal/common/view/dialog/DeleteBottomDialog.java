/*
 * Shows a bottom sheet with a red delete row followed by a cancel row. Tapping delete notifies the
 * registered listener, if any, and then closes the sheet.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.R;

public class DeleteBottomDialog extends ContentVerticalBaseBottomDialog {

	private DataChangedListener mListener;

	@StringRes
	private int mContent;

	public DeleteBottomDialog(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addDeleteTextView();
		addCancelTextView();
	}

	private void addDeleteTextView() {
		TextView deleteTextView = makeTextView();
		deleteTextView.setTextColor(
			ContextCompat.getColor(getContext(), R.color.mx_common_red));
		deleteTextView.setText(mContent == 0
			? R.string.mx_ask_delete_conversation_message : mContent);
		deleteTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The listener is read at click time, so it may be registered before or after
					// the sheet is built.
					mListener.updateDataAfterChange();
				}
				dismiss();
			}
		});
		addView(deleteTextView);
	}

	public void setFirstItemText(int stringRes) {
		mContent = stringRes;
	}

	public void setDataChangedListener(DataChangedListener listener) {
		mListener = listener;
	}

	public interface DataChangedListener {

		void updateDataAfterChange();
	}

}
