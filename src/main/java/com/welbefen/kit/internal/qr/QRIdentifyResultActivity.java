/*
 * Displays the text passed in the "result" extra by the scan screen and copies it to the clipboard
 * when the copy button is pressed, confirming with a short toast; the title bar's left button
 * closes the screen.
 */
package com.welbefen.kit.internal.qr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;

/**
 * Shows the text a QR code holds when it is neither a web address nor an operation, with a
 * button copying it.
 */
public class QRIdentifyResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_qr_identify_result);
        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_identify_qrcode);
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read once in onCreate; the same value is shown and later copied, so the copy always
        // matches what is on screen.
        final String result = getIntent().getStringExtra("result");
        ((TextView) findViewById(R.id.mx_qr_result_text)).setText(result);
        findViewById(R.id.mx_qr_result_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "qr" is only the clip's label. The clip holds the text itself and replaces
                // whatever was copied before.
                clipboard.setPrimaryClip(ClipData.newPlainText("qr", result));
                WBSysUtils.toast(QRIdentifyResultActivity.this, getString(R.string.mx_qr_result_copied), Toast.LENGTH_SHORT);
            }
        });
    }
}
