/*
 * Callback taking a ProgressBar and the FilePO it concerns when a file's open type changes.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.widget.ProgressBar;

import com.welbefen.kit.internal.common.bean.FilePO;

public interface FileClickListener {
    void onFileOpenTypeChange(ProgressBar view, FilePO customFile);

}
