/*
 * Lets the user point the debug socket service at a server and watch its state. The address fields
 * are filled from the launching intent's ip and port extras, or else from the host and port last
 * stored in Constant, and the screen connects at once when both extras arrive. It registers itself
 * with WFSyncManager as the status listener on create and removes itself on destroy. It also sets
 * WebSocketService.wifiActivityShow only while it is resumed.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;
import com.welbefen.kit.plugin.android.dev.debug.wifi.websocket.WebSocketService;

/**
 * The Wi-Fi debug screen: the debug server's address (from the scanned "ip"/"port" or typed in),
 * connecting and disconnecting the debug socket service, its state and its log.
 */
public class WifiDebugActivity extends BaseActivity {

    private EditText hostEdit;

    private EditText portEdit;

    private TextView statusView;

    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_wifi_debug_activity);
        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_wifi_debug_title);
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hostEdit = (EditText) findViewById(R.id.mx_wifi_debug_host);
        portEdit = (EditText) findViewById(R.id.mx_wifi_debug_port);
        statusView = (TextView) findViewById(R.id.mx_wifi_debug_status);
        logView = (TextView) findViewById(R.id.mx_wifi_debug_log);

        WFSyncManager.getInstance().setWfStatusInfoListener(new WFStatusInfoListener() {
            @Override
            public void printLog(final String log) {
                // Log lines may arrive from the service's threads, so the text view is touched
                // only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logView.append(log + "\n");
                    }
                });
            }

            @Override
            public void connected() {
                showStatus(R.string.mx_wifi_debug_connected);
            }

            @Override
            public void disconnect() {
                showStatus(R.string.mx_wifi_debug_disconnected);
            }

            @Override
            public void reconnect() {
                showStatus(R.string.mx_wifi_debug_reconnecting);
            }
        });
        // The starting state is read from the service's running flag, because the listener only
        // reports changes that happen after this point.
        statusView.setText(WebSocketService.WebSocketRunning ? R.string.mx_wifi_debug_connected : R.string.mx_wifi_debug_disconnected);

        String host = getIntent().getStringExtra("ip");
        String port = getIntent().getStringExtra("port");
        hostEdit.setText(TextUtils.isEmpty(host) ? Constant.SERVER_HOST : host);
        // A stored port of 0 shows as an empty field rather than as "0".
        portEdit.setText(TextUtils.isEmpty(port) ? (Constant.SERVER_PORT == 0 ? "" : String.valueOf(Constant.SERVER_PORT)) : port);
        // Only a complete scanned address connects by itself; a partial one just fills the fields.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            connect();
        }

        findViewById(R.id.mx_wifi_debug_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        findViewById(R.id.mx_wifi_debug_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is set directly here rather than waiting for the service to report
                // the disconnect.
                stopService(new Intent(WifiDebugActivity.this, WebSocketService.class));
                showStatus(R.string.mx_wifi_debug_disconnected);
            }
        });
    }

    /** (Re)starts the socket service on the address shown; an invalid port connects nothing. */
    private void connect() {
        int port;
        try {
            // An empty or non-numeric port, such as "80a", throws here and is shown as a bad
            // address.
            port = Integer.parseInt(portEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            showStatus(R.string.mx_wifi_debug_bad_address);
            return;
        }
        String host = hostEdit.getText().toString().trim();
        // A port of zero or below is rejected as well; a value above 65535 still passes this
        // check.
        if (TextUtils.isEmpty(host) || port <= 0) {
            showStatus(R.string.mx_wifi_debug_bad_address);
            return;
        }
        // The address goes into the shared Constant fields because the service intent carries no
        // extras. These fields also become the defaults the next time this screen opens.
        Constant.SERVER_HOST = host;
        Constant.SERVER_PORT = port;
        Intent service = new Intent(this, WebSocketService.class);
        // Stopping first means a running service is restarted, rather than only receiving another
        // start command.
        stopService(service);
        startService(service);
    }

    /**
     * Safe to call from any thread, because the listener methods reach it from the service.
     */
    private void showStatus(final int textId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(textId);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebSocketService.wifiActivityShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebSocketService.wifiActivityShow = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the service from calling into a destroyed screen and from
        // keeping a reference to it.
        WFSyncManager.getInstance().setWfStatusInfoListener(null);
    }
}
