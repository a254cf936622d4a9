/*
 * Same shape as the download wrapper, but it holds a plain Android ProgressBar together with a
 * public running flag.
 */
package com.welbefen.kit.internal.pan.object;

import android.widget.ProgressBar;

public class PanUploadProgressWrapper {
    public ProgressBar progressBar;
    public boolean isRunning;


    public PanUploadProgressWrapper(){}
    public PanUploadProgressWrapper(ProgressBar progressBar,boolean isRunning){
        this.progressBar =progressBar;
        this.isRunning=isRunning;
    }
}
