/*
 * Runs app start in two asynchronous stages: prepareResource readies the kit's stores and reports
 * progress text, then loginWithToken tries the saved token. Each kit callback moves its UI work to
 * the main thread with runOnUiThread. Every successful or failing path ends in open, which starts
 * the main tab screen or the login screen and finishes this one. Reaching the main screen also
 * sets a one-shot listener that hands a stored notification tap on once that screen shows.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ui.chat.PushNotificationClickListener;

/**
 * The launcher: readies the kit's stores, then logs in with the saved token. With a valid one the
 * main tab screen opens, otherwise the login screen.
 */
public class LoadingActivity extends Activity {

    private static final String PREFERENCE_NAME = "client_preferences";

    /**
     * Written only after preparation completes, so a start whose preparation fails or is cut short
     * counts as a first launch again next time.
     */
    private static final String KEY_LAUNCHED = "client_launched_before";

    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        progressText = (TextView) findViewById(R.id.loading_progress_text);
        final SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        // The first start after installing lets the kit drop databases left from an earlier install.
        boolean firstLaunch = !preferences.getBoolean(KEY_LAUNCHED, false);
        MXKit.getInstance().prepareResource(this, firstLaunch, new MXKit.MXKitPrepareResourceListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(message);
                    }
                });
            }

            @Override
            public void onComplete() {
                // The flag is saved before the token login, so a failed login does not undo it.
                preferences.edit().putBoolean(KEY_LAUNCHED, true).apply();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginWithToken();
                    }
                });
            }

            @Override
            public void onFail(MXError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If preparation fails, the token is not tried and the user goes straight
                        // to the login screen.
                        open(LoginActivity.class);
                    }
                });
            }
        });
    }

    private void loginWithToken() {
        MXKit.getInstance().loginMXKitWithToken(this, new MXKit.MXKitLoginListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        open(ClientTabActivity.class);
                    }
                });
            }

            @Override
            public void onSMSVerify() {
            }

            @Override
            public void onFail(MXError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        open(LoginActivity.class);
                    }
                });
            }
        });
    }

    private void open(Class<?> screen) {
        // A callback that arrives after this screen was closed starts no further screen.
        if (isFinishing()) {
            return;
        }
        Intent next = new Intent(this, screen);
        // a notification's conversation is opened by the main screen
        if (screen == ClientTabActivity.class && getIntent().hasExtra(MXConstants.IntentKey.SHOW_CURRENT_CHAT_ID)) {
            // The -999 default is never used, because hasExtra was checked first.
            next.putExtra(MXConstants.IntentKey.SHOW_CURRENT_CHAT_ID, getIntent().getIntExtra(MXConstants.IntentKey.SHOW_CURRENT_CHAT_ID, -999));
        }
        startActivity(next);
        if (screen == ClientTabActivity.class) {
            // The listener is set before finish, while the main screen is still starting.
            handleVendorPushTap();
        }
        finish();
    }

    /**
     * A vendor notification's tap that started this screen (the kit leaves it to the loading screen) stored its
     * payload: it goes to the push-click listener once the main screen shows (the listener does nothing without one).
     */
    private void handleVendorPushTap() {
        MXKit.getInstance().setMxMainPageStatusListener(new MXKit.MXMainPageStatusListener() {
            @Override
            public void onDisplayed(Context context) {
                // The listener removes itself first, so a stored tap is handled only once, at the
                // main screen's first display.
                MXKit.getInstance().setMxMainPageStatusListener(null);
                MXKit.MXCustomPushNotificationClickListener listener = MXKit.getInstance().getCustomPushNotificationClickListener();
                if (listener == null) {
                    // With no custom listener, a default one is made and stored, so later calls
                    // reuse it.
                    listener = new PushNotificationClickListener();
                    MXKit.getInstance().setCustomPushNotificationClickListener(listener);
                }
                listener.handleNotificationClick(context);
            }
        });
    }
}
