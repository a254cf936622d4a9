/*
 * Shows the long-press sheet for an uploaded file with a forward row, a red delete row and a
 * cancel row, added in that order. Both action rows notify the single DataChangedListener, if one
 * is set, and then dismiss.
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

public class FileUploadLongClickBottomDialog extends ContentVerticalBaseBottomDialog {

	private DataChangedListener mListener;

	@StringRes
	private int mContent;

	public FileUploadLongClickBottomDialog(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addForwardTextView();
		addDeleteTextView();
		addCancelTextView();
	}

	private void addForwardTextView() {
		TextView forwardTextView = makeTextView();
		forwardTextView.setText(R.string.mx_ask_forward_file_message);
		forwardTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.forwardToConversation();
				}
				dismiss();
			}
		});
		addView(forwardTextView);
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
					mListener.updateDataAfterChange();
				}
				dismiss();
			}
		});
		addView(deleteTextView);
	}

	/**
	 * This sets the delete row's label, which is the second row, after forward.
	 */
	public void setFirstItemText(int stringRes) {
		mContent = stringRes;
	}

	public void setDataChangedListener(DataChangedListener listener) {
		mListener = listener;
	}

	/**
	 * The forward row fires forwardToConversation and the delete row fires updateDataAfterChange.
	 * Both are called before the sheet is dismissed.
	 */
	public interface DataChangedListener {

		void updateDataAfterChange();

		void forwardToConversation();
	}

}
