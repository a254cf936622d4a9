/*
 * Sends crop-view error messages to MXLog under one fixed tag, with or without a throwable.
 */
package com.welbefen.kit.internal.common.view.crop;

import com.welbefen.kit.utils.logutils.MXLog;

class Log {
  private static final String TAG = "android-crop";

  public static void e(String msg) {
      MXLog.e(TAG, msg);
  }
  public static void e(String msg,Throwable throwable){
      MXLog.e(TAG, msg, throwable);
  }
}
