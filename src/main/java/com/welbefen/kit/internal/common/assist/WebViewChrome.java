/*
 * Replaces the WebView's JavaScript alert, confirm and prompt boxes with MXDialog dialogs titled
 * with the warning string, and passes every other callback it overrides straight to
 * WebChromeClient. Each of the three returns true, which tells the WebView the client handles the
 * dialog and will settle its JsResult. Their key listeners return true for every key, so Back
 * cannot dismiss them and the user must use a button. The alert confirms its result as soon as the
 * dialog is shown, so the page's script resumes without waiting for OK.
 */
package com.welbefen.kit.internal.common.assist;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

public class WebViewChrome extends WebChromeClient{
	/**
	 * Pass-through overrides that keep WebChromeClient's default window handling.
	 */
	@Override
	public void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		MXDialog.Builder builder = new MXDialog.Builder(view.getContext());
		builder.setTitle(
				view.getContext().getResources()
						.getString(R.string.mx_warning_dialog_title))
				.setMessage(message)
				.setPositiveButton(
						view.getContext().getResources()
								.getString(R.string.mx_ok), null);

		// Consumes every key, Back included, so the alert stays until OK is pressed.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// 捕获返回键的按键事件
			public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
				MXLog.v("onJsAlert", "keyCode==" + keyCode + "event="
						+ event);
				return true;
			}
		});

		builder.setCancelable(false);

		builder.create().show();

		// Confirmed right after show() returns, not from the OK button, so script execution
		// continues while the dialog is still on screen.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {
		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		MXDialog.Builder builder = new MXDialog.Builder(view.getContext());
		builder.setTitle(
				view.getContext().getResources()
						.getString(R.string.mx_warning_dialog_title))
				.setMessage(message)
				.setPositiveButton(
						view.getContext().getResources()
								.getString(R.string.mx_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								// OK resolves the JavaScript confirm() call as true, Cancel as
								// false.
								result.confirm();
							}
						})
				.setNeutralButton(
						view.getContext().getResources()
								.getString(R.string.mx_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								result.cancel();
							}
						});

		// Settles the result as cancelled if the dialog is cancelled, so confirm() is not left
		// waiting by that route.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});

		// Consumes every key, Back included, so the buttons are the way out.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// 捕获返回键的按键事件
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				MXLog.v("onJsConfirm", "keyCode==" + keyCode + "event="
						+ event);
				return true;
			}
		});
		builder.create().show();

		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, final JsPromptResult result) {
		MXDialog.Builder builder = new MXDialog.Builder(view.getContext());
		builder.setTitle(
				view.getContext().getResources()
						.getString(R.string.mx_warning_dialog_title))
				.setMessage(message);

		// The single-line field starts with the page's default value; its text at OK becomes
		// prompt()'s return value, while Cancel makes prompt() return null.
		final EditText et = new EditText(view.getContext());
		et.setSingleLine();
		et.setText(defaultValue);
		builder.setView(et);
		builder.setPositiveButton(
				view.getContext().getResources().getString(R.string.mx_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm(et.getText().toString());
					}
				}).setNeutralButton(
				view.getContext().getResources()
						.getString(R.string.mx_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});

		// Every key is consumed and, unlike onJsConfirm, no cancel listener settles the result, so
		// the prompt is answered through its buttons.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// 捕获返回键的按键事件
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				MXLog.v("onJsPrompt", "keyCode==" + keyCode + "event="
						+ event);
				return true;
			}

		});
		builder.create().show();
		return true;
	}

	/**
	 * The remaining overrides only forward to WebChromeClient.
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
	}

	@Override
	public void onRequestFocus(WebView view) {
		super.onRequestFocus(view);
	}

}
