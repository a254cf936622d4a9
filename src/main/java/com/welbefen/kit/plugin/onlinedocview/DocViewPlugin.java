/*
 * Starts the file picker in document-view mode, but only when the "file_share" feature check
 * passes; when it fails, both start overloads return without doing anything. When params are
 * given, the text after the first "=" becomes the starting path, and the picker is started for a
 * result with request code 19. With no params, the picker starts as a plain activity with the
 * from_docview extra set to true.
 */
package com.welbefen.kit.plugin.onlinedocview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.plugin.android.MXPlugin;

public class DocViewPlugin extends MXPlugin {
    @Override
    public void start(Context context, MXAppInfo appInfo, String args) {
        if (!featureEnable(context, "file_share",
                true)) {
            return;
        }
        super.start(context, appInfo, args);
    }

    @Override
    public void start(Context context, MXAppInfo appInfo, String args, String params) {
        if (!featureEnable(context, "file_share",
                true)) {
            return;
        }
        if (params != null) {
            // Example: "path=/sdcard/a.pdf" gives "/sdcard/a.pdf", and "a=b=c" uses only "b". For
            // "p=", split drops the trailing empty string, so the whole "p=" becomes the path.
            String paramsList[] = params.split("=");
            String path = "";
            // use the value after "=" when present, otherwise the whole string
            if (paramsList != null && paramsList.length > 1) {
                path = paramsList[1];
            } else {
                path = params;
            }
            // The context is cast to Activity, so this branch needs an Activity context or it
            // throws ClassCastException.
            FilePickerActivity.docViewStartFilePickActivityForResult(
                    (Activity) context, true, path, 19);
        } else {
            Intent intent = new Intent(context, FilePickerActivity.class);
            intent.putExtra("from_docview",true);
            context.startActivity(intent);
        }

    }

}
