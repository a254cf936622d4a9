/*
 * Shows a debug screen with device details (SDK level, display density, and screen width and
 * height from WindowUtils) and lets the user toggle web debugging and debug logging, both read
 * from and written to the preference engines. The web-debug flag and its output address are stored
 * only when Save is pressed, while the log toggle is stored on each change. Tapping the
 * Android-version row five times opens a password dialog. A correct entry reveals a button that
 * copies two database files from the kit's ROM cache directory to the root of external storage.
 */
package com.welbefen.kit.internal.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugActivity extends RootActivity {

  private CheckBox mx_web_debug;

  private CheckBox mx_debug_log;

  private LinearLayout mx_web_debug_output_address_container;

  private EditText mx_web_debug_output_address;

  /**
   * Counts taps on the Android-version row and is reset to zero when it reaches five, so every
   * fifth tap opens the password dialog.
   */
  private int secretCount = 0;

  /**
   * Made visible by a correct entry in the password dialog; nothing in this class hides it again.
   */
  private Button exportButton;
  /**
   * Compared with the dialog input using exact, case-sensitive String.equals.
   */
  private String DIMENSIONDOOR_PASSWORD_DATABASE = "sjk";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_activity_debug);
    LinearLayout android_version_container = (LinearLayout) findViewById(
        R.id.android_version_container);
    android_version_container.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        secretCount++;
        // Example: taps one to four only raise the count; the fifth makes it 5, resets it to 0 and
        // opens the dialog, so the dialog opens again only after five more taps.
        if (secretCount >= 5) {
          secretCount = 0;
          showDimensionDoor();
        }
      }
    });
    exportButton = (Button) findViewById(R.id.debug_export_db);

    Button debug_btn_save = (Button) findViewById(R.id.debug_btn_save);

    final TextView android_version = (TextView) findViewById(R.id.android_version);
    final TextView screen_density = (TextView) findViewById(R.id.screen_density);
    final TextView screen_width = (TextView) findViewById(R.id.screen_width);
    final TextView screen_height = (TextView) findViewById(R.id.screen_height);

    mx_web_debug = (CheckBox) findViewById(R.id.mx_web_debug);
    mx_debug_log = (CheckBox) findViewById(R.id.mx_debug_log);

    mx_web_debug_output_address_container = (LinearLayout) findViewById(
        R.id.mx_web_debug_output_address_container);
    mx_web_debug_output_address = (EditText) findViewById(R.id.mx_web_debug_output_address);

    // The controls are filled from stored state before their listeners are attached below, so
    // these setChecked calls fire no handler; the address row's visibility is not set from the
    // stored flag here.
    boolean isWebDebug = MXPreferenceEngine.getInstance(this).getWebDebugFlag();

    boolean mx_debug_log_enable = MXSharePreferenceEngine.isDebugEnable(this);

    String mx_web_debug_output_address_value =
        MXPreferenceEngine.getInstance(this).getWebDebugOutputAddress();

    mx_web_debug.setChecked(isWebDebug);

    mx_debug_log.setChecked(mx_debug_log_enable);

    mx_web_debug_output_address.setText(mx_web_debug_output_address_value);

    // Each of the two exports first checks for a file with the shown name in external storage and
    // deletes it if it exists, then runs the copy. IOExceptions are only printed, so a failed copy
    // shows the user nothing and the second export still runs.
    exportButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        File f = new File(Environment.getExternalStorageDirectory(), "CONVERSATION.db");
        if (!f.exists()) try {
          copyConversationDataBase(DebugActivity.this);
        } catch (IOException e) {
          e.printStackTrace();
        } else {
          f.delete();
          try {
            copyConversationDataBase(DebugActivity.this);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        f = new File(Environment.getExternalStorageDirectory(), "LOCALCACHE.db");
        if (!f.exists()) try {
          copyLocalCacheDataBase(DebugActivity.this);
        } catch (IOException e) {
          e.printStackTrace();
        } else {
          f.delete();
          try {
            copyLocalCacheDataBase(DebugActivity.this);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });

    debug_btn_save.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The flag is saved before the address check, so an empty address still leaves the new
        // flag stored, but returns without saving an address and without the success toast.
        boolean checked = mx_web_debug.isChecked();
        MXPreferenceEngine.getInstance(DebugActivity.this).saveWebDebugFlag(checked);

        if (checked) {
          String output_address = mx_web_debug_output_address.getText().toString();
          if (TextUtils.isEmpty(output_address)) {
            WBSysUtils.toast(DebugActivity.this, "web检测输出地址不能为空", Toast.LENGTH_SHORT);
            return;
          } else {
            MXPreferenceEngine.getInstance(DebugActivity.this)
                .saveWebDebugOutputAddress(output_address);
          }
        }

        WBSysUtils.toast(DebugActivity.this, "保存成功", Toast.LENGTH_SHORT);
      }
    });

    // Only shows or hides the address row; nothing is stored until Save is pressed.
    mx_web_debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          mx_web_debug_output_address_container.setVisibility(View.VISIBLE);
        } else {
          mx_web_debug_output_address_container.setVisibility(View.GONE);
        }
      }
    });
    // Unlike the web flag, the log setting is stored immediately on every toggle.
    mx_debug_log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MXSharePreferenceEngine.setDebugEnable(DebugActivity.this, isChecked);
      }
    });

    // Numbers are turned into text by concatenation with an empty string.
    android_version.setText(Build.VERSION.SDK_INT + "");
    screen_density.setText(getResources().getDisplayMetrics().density + "");
    int screen_widthValue = WindowUtils.getScreenWidth(this);
    int screen_heightValue = WindowUtils.getScreenHeight(this);
    screen_width.setText(screen_widthValue + "");
    screen_height.setText(screen_heightValue + "");
  }

  /**
   * Builds and shows the password dialog; any exception while building or showing it is printed
   * and no dialog appears.
   */
  private void showDimensionDoor() {
    try {
      MXDialog.Builder builder = new MXDialog.Builder(DebugActivity.this);
      builder.setTitle("任意门");
      builder.setMessage("请输入密码");
      View view = View.inflate(DebugActivity.this, R.layout.mx_action_dialog_dimensiondoor, null);
      final EditText dimensiondoor_pwd = (EditText) view.findViewById(R.id.dimensiondoor_pwd);
      builder.setView(view);
      builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          String password = dimensiondoor_pwd.getText().toString();
          // On a match the export button appears and the dialog is dismissed; an empty or wrong
          // entry shows an error toast instead.
          if (!TextUtils.isEmpty(password) && password.equals(DIMENSIONDOOR_PASSWORD_DATABASE)) {
            exportButton.setVisibility(View.VISIBLE);
            dialog.dismiss();
          } else {
            WBSysUtils.toast(DebugActivity.this, "密码错误", Toast.LENGTH_SHORT);
          }
        }
      });
      builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      Dialog dialog = builder.create();
      dialog.setCancelable(true);
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the ciphered conversation database from the databases folder under the kit's ROM cache
   * path to the external-storage root, in chunks of up to 1024 bytes. FileOutputStream replaces
   * any existing file of that name. The context parameter is not read.
   */
  private static void copyConversationDataBase(Context context) throws IOException {
    InputStream myInput = null;
    OutputStream myOutput = null;
    myInput =
        new FileInputStream(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache()
            + "/databases/CONVERSATION_CIPHERED.db"));
    myOutput = new FileOutputStream(
        new File(Environment.getExternalStorageDirectory(), "CONVERSATION_CIPHERED.db"));
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 at end of stream, and the > 0 test ends the loop there.
    while ((length = myInput.read(buffer)) > 0) {
      myOutput.write(buffer, 0, length);
    }
    myOutput.flush();
    myOutput.close();
    myInput.close();
  }

  /**
   * Performs the same chunked byte copy as the conversation export, but for the ciphered
   * preference database.
   */
  private static void copyLocalCacheDataBase(Context context) throws IOException {
    InputStream myInput = null;
    OutputStream myOutput = null;
    myInput = new FileInputStream(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/PREFERENCE_CIPHERED.db")); //待复制的文件
    myOutput = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
        "PREFERENCE_CIPHERED.db")); //目标文件,可以通过io在sdcard中创建新文件
    byte[] buffer = new byte[1024]; //读文件缓存
    int length;

    while ((length = myInput.read(buffer)) > 0) {
      myOutput.write(buffer, 0, length);
    }

    //关闭文件流
    myOutput.flush();
    myOutput.close();
    myInput.close();
  }
}
