/*
 * Signs in to the kit with fixed credentials as soon as it is created. On success it starts the
 * mail routing activity and closes; on failure it shows the error message, if there is one, as a
 * short toast.
 */
package com.welbefen.kit.mail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.util.WBSysUtils;

public class LoginMXActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MXKit.getInstance().loginMXKit(LoginMXActivity.this, false,
				"demo_user", "YOUR_PASSWORD",
				new MXKit.MXKitLoginListener() {
					@Override
					public void onSuccess() {
						AppLoadingActivity.loadApp(LoginMXActivity.this,null);
						finish();
					}

					@Override
					public void onFail(MXError error) {
						if(error != null) {
							WBSysUtils.toast(LoginMXActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
						}
					}

					// SMS verification requests are ignored, so the activity stays open with
					// nothing further happening.
					@Override
					public void onSMSVerify() {
					}
				});
	}
}
