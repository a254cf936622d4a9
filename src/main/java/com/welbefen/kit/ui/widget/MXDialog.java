/*
 * Alert dialog builder that draws its own title, message and buttons inside an inflated layout, or
 * swaps that layout for a list when items are set. The constructor inflates the base layout and
 * passes it to setView, whose first call hands it to the platform builder and sets needAddView so
 * later setView calls nest views inside the layout's container. The setItems and
 * setCustomSelectedView methods clear normalDialog, inflate a list layout, install it through the
 * platform setView and replay any stored title and message into it. Click handlers dismiss through
 * the dialog field that create() fills in.
 */
package com.welbefen.kit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welbefen.kit.R;

import java.util.List;

public class MXDialog extends AlertDialog {

    protected MXDialog(Context context) {
        super(context);
    }

    /**
     * Holds the layout view being populated; normalDialog and itemDialog pick the mode the setters
     * write in, and dialogTitle and dialogMessage keep the last texts so a layout swap can refill
     * them.
     */
    public static class Builder extends AlertDialog.Builder {
        private boolean normalDialog = true;
        private boolean itemDialog = false;
        private boolean needAddView = false;
        private Context context;
        /**
         * Assigned only in create(); the button and row click handlers read it, so the dialog must
         * come from this builder's create(), which the platform builder's show() also calls.
         */
        private AlertDialog dialog;
        private LayoutInflater inflater;
        private View view;
        private String dialogTitle;
        private String dialogMessage;
        private RelativeLayout viewContainer;

        public Builder(Context context) {
            super(context);
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.mx_dialog_layout, null);
            setView(view);
        }

        /**
         * Stores the title for later replay, then shows and fills the title view of the current
         * layout.
         */
        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            // String.valueOf turns a null title into the text "null", which counts as non-empty in
            // the replay checks.
            dialogTitle = String.valueOf(title);
            if (normalDialog | itemDialog) {
                MXVariableTextView textView = null;
                if (view != null) {
                    textView = view.findViewById(R.id.dialog_title);
                    textView.setVisibility(View.VISIBLE);
                }
                if (null != textView) {
                    textView.setText(title);
                }
            }

            return this;
        }

        @Override
        public AlertDialog.Builder setTitle(int titleId) {
            setTitle(this.context.getResources().getString(titleId));
            return this;
        }

        /**
         * Like setTitle, stores the message for replay and writes it into the current layout's
         * message view, without changing that view's visibility.
         */
        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            this.dialogMessage = String.valueOf(message);
            if (normalDialog | itemDialog) {
                MXVariableTextView tvContent = null;
                if (view != null) {
                    tvContent = view.findViewById(R.id.main_message);

                }
                if (null != tvContent) {
                    tvContent.setText(message);
                }
            }
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(int messageId) {
            setMessage(this.context.getResources().getString(messageId));
            return this;
        }

        /**
         * Inflates the resource without a parent and routes it through setView(View), so it
         * follows the same first-call and later-call split.
         */
        @Override
        public AlertDialog.Builder setView(int layoutResId) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(layoutResId, null);
            return setView(view);
        }

        /**
         * The first call, made by the constructor with the base layout, goes to the platform
         * builder; later calls in normal mode add the view to the layout's container instead. Once
         * normalDialog is false, every call replaces the platform content view.
         */
        @Override
        public AlertDialog.Builder setView(View view) {
            if (normalDialog & needAddView) {
                if (this.view != null) {
                    viewContainer = this.view.findViewById(R.id.dialog_view_ontainer);
                    viewContainer.addView(view);
                }

                // An EditText gates the layout's OK view: it starts disabled and gray and is
                // enabled with the dialog button color only while its trimmed text is non-empty,
                // so input of only spaces keeps it disabled.
                if (view instanceof EditText) {
                    final MXVariableTextView positiveView = this.view.findViewById(R.id.dialog_ok);
                    positiveView.setEnabled(false);
                    positiveView.setTextColor(Color.GRAY);
                    ((EditText) view).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // The disable on each edit is undone in afterTextChanged when the new
                            // text qualifies.
                            positiveView.setEnabled(false);
                            positiveView.setTextColor(Color.GRAY);
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {//文本变化

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (TextUtils.isEmpty(s.toString().trim())) {
                                positiveView.setEnabled(false);
                                positiveView.setTextColor(Color.GRAY);
                            } else {
                                positiveView.setEnabled(true);
                                positiveView.setTextColor(context.getResources()
                                        .getColor(R.color.dialog_button_color));
                            }
                        }
                    });
                }
            } else {
                needAddView = true;
                super.setView(view);
            }

            return this;
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            CharSequence text = this.context.getResources().getString(textId);
            setNegativeButton(text, listener);
            return this;
        }

        /**
         * Only in normal mode is the cancel view shown and wired; in list mode the call does
         * nothing. The listener receives the clicked view's id as its which argument rather than a
         * DialogInterface button constant, and the dialog is dismissed after the listener runs,
         * even when the listener is null.
         */
        @Override
        public AlertDialog.Builder setNegativeButton(
                CharSequence text, final DialogInterface.OnClickListener listener) {
            if (normalDialog) {
                MXVariableTextView tvCancel = view.findViewById(R.id.dialog_cancel);
                tvCancel.setVisibility(View.VISIBLE);
                tvCancel.setText(text);
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(dialog, v.getId());
                        }
                        dialog.dismiss();

                    }
                });
            }
            return this;
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            CharSequence text = this.context.getResources().getString(textId);
            setPositiveButton(text, listener);
            return this;
        }

        /**
         * Mirrors setNegativeButton for the layout's OK view, with the same id-as-which argument
         * and dismissal after the listener.
         */
        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text,
                                                     final DialogInterface.OnClickListener listener) {
            if (normalDialog) {
                MXVariableTextView tvOk = view.findViewById(R.id.dialog_ok);
                tvOk.setVisibility(View.VISIBLE);
                tvOk.setText(text);
                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(dialog, v.getId());
                        }
                        dialog.dismiss();

                    }
                });
            }
            return this;
        }

        @Override
        public AlertDialog.Builder setItems(int itemArrayResId,
                                            final DialogInterface.OnClickListener listener) {
            CharSequence[] itemArray = context.getResources().getStringArray(itemArrayResId);
            setItems(itemArray, listener);

            return this;
        }

        /**
         * Switches to list mode: the flags change first so setView takes the platform path, and
         * view is replaced so later setTitle and setMessage calls target the list layout. A row
         * click passes the row position to the listener and dismisses.
         */
        @Override
        public AlertDialog.Builder setItems(CharSequence[] items,
                                            final DialogInterface.OnClickListener listener) {
            normalDialog = false;
            itemDialog = true;
            view = inflater.inflate(R.layout.dialog_item_layout, null);
            ListView mListView = view.findViewById(R.id.list);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.dialog_list_text_layout, R.id.text_item, items);
            mListView.setAdapter(adapter);
            setView(view);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The listener is optional; which is the clicked row position.
                    if (listener != null) {
                        listener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                }

            });
            // Replays texts set before the switch, since they went into the discarded base layout;
            // empty or unset texts are skipped.
            if (!TextUtils.isEmpty(dialogTitle)) {
                setTitle(dialogTitle);
            }
            if (!TextUtils.isEmpty(dialogMessage)) {
                setMessage(dialogMessage);
            }

            return this;
        }

        /**
         * A selected position of -1 means no row shows the selection mark.
         */
        public AlertDialog.Builder setCustomSelectedView(List<String> items,
                                                         final DialogInterface.OnClickListener listener) {
            return setCustomSelectedView(items, -1, listener);
        }

        public AlertDialog.Builder setCustomSelectedView(List<String> items, int selectedPosition,
                                                         final DialogInterface.OnClickListener listener) {
            normalDialog = false;
            itemDialog = true;
            view = inflater.inflate(R.layout.dialog_item_layout, null);
            ListView mListView = view.findViewById(R.id.list);
            MXDialogBaseAdapter adapter = null;
            // Negative positions use the adapter constructor without a selection, which keeps the
            // adapter's own -1 default.
            if (selectedPosition >= 0) {
                adapter = new MXDialogBaseAdapter(context, items, selectedPosition);
            } else {
                adapter = new MXDialogBaseAdapter(context, items);
            }
            mListView.setAdapter(adapter);
            setView(view);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    if (listener != null) {
                        listener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                }

            });
            if (!TextUtils.isEmpty(dialogTitle)) {
                setTitle(dialogTitle);
            }
            if (!TextUtils.isEmpty(dialogMessage)) {
                setMessage(dialogMessage);
            }

            return this;
        }

        /**
         * Keeps the built dialog so the click handlers can pass it to listeners and dismiss it.
         */
        @Override
        public AlertDialog create() {
            dialog = super.create();
            return dialog;
        }

    }
}
