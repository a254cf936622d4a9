package com.welbefen.kit.mail.k9.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog with a title, a message and one button. The button reports to the activity's
 * {@link ConfirmationDialogFragmentListener#doNegativeClick}; cancelling reports
 * {@link ConfirmationDialogFragmentListener#dialogCancelled}. Each call carries the dialog id.
 */
public class ConfirmationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_ID = "dialog_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCEL_TEXT = "cancel";

    public interface ConfirmationDialogFragmentListener {
        void doPositiveClick(int dialogId);

        void doNegativeClick(int dialogId);

        void dialogCancelled(int dialogId);
    }

    /**
     * All the dialog shows is kept in the arguments, so a fragment the platform recreates after a
     * configuration change comes back with the same title, message, button text and id.
     */
    public static ConfirmationDialogFragment newInstance(int dialogId, String title, String message, String cancelText) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, dialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CANCEL_TEXT, cancelText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Only a negative button is set, so onClick is reached by that button alone and always
        // reports a negative click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setNegativeButton(args.getString(ARG_CANCEL_TEXT), this)
                .create();
    }

    /**
     * The activity is looked up on each call instead of being stored, because a recreated fragment
     * is attached to a new activity. Null when there is no activity or it does not implement the
     * listener.
     */
    private ConfirmationDialogFragmentListener getListener() {
        return getActivity() instanceof ConfirmationDialogFragmentListener
                ? (ConfirmationDialogFragmentListener) getActivity() : null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConfirmationDialogFragmentListener listener = getListener();
        if (listener != null) {
            listener.doNegativeClick(getArguments().getInt(ARG_ID));
        }
    }

    /**
     * Cancelling, for example with the back key, lands here rather than in onClick.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ConfirmationDialogFragmentListener listener = getListener();
        if (listener != null) {
            listener.dialogCancelled(getArguments().getInt(ARG_ID));
        }
    }
}
