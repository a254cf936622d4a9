/*
 * Shows the screen that SafeConfig opens on a disallowed network, letting the user exit the app.
 * The positive button closes the screen and then calls MXKit's force-exit callback. The back key
 * is not handled by default, so this screen cannot be closed with it.
 */
package com.welbefen.kit.SafeConfig;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;

public class SafeDialogActivity extends AppCompatActivity {
    private Button positiveButton;
    private Button negativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_dialog);

        positiveButton = (Button) findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen finishes first, and then the kit is asked to force the exit.
                finish();
                MXKit.getInstance().callbackForceExit();
            }
        });

        negativeButton = (Button) findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button only queries the active network and never calls finish, so
                // the screen stays open.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    networkInfo.isConnected();
                }

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the default back handling that would close the screen
        // never starts; every other key behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
