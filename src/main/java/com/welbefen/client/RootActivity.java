package com.welbefen.client;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The kit's RootActivity under the client's name, with what the client's screens add: the closing
 * slide, the see-through status bar of the login screens, and the way into the app once logged in.
 */
public class RootActivity extends com.welbefen.kit.ui.RootActivity {

    /**
     * Leaves with the closing slide, the reverse of the slide the screen came in with.
     */
    public void finishWithAnimation() {
        finish();
        // Must follow finish() directly so the slide applies to this screen's closing.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * The content is laid out under a fully transparent status bar.
     */
    public void setStatusBarFullTransparent() {
        Window window = getWindow();
        // A translucent status bar would be tinted by the system and the color set below ignored.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Without this flag the window draws no status bar background, so setStatusBarColor has no
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * After a login: opens the main tab screen over whatever login screens were open, then hands on
     * a share another app left waiting for the login.
     */
    public void launchAppByAppTYpe() {
        Intent intent = new Intent(this, ClientTabActivity.class);
        // Clearing the task drops the open login screens, so Back from the main screen leaves the
        // app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Runs only after the main screen's start has been asked for.
        LoginActivity.sharePending(this);
        finish();
    }
}
