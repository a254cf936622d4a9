/*
 * Answers questions about this app's own processes and services by querying ActivityManager:
 * whether a service class is running, how many records it has, its pid, and whether the current
 * process is the main one or the ":push" one. Process checks turn the current pid into a name
 * through getProcessName. Service checks scan getRunningServices and match both package and class
 * name. No state is kept, so each call asks the system again.
 */
package com.welbefen.kit.internal.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

/**
 * 【系统进程】
 *
 * 获取影响进程状态的相关信息.
 */
public class PushUtil {

  public static boolean isServiceRunning(Context context,
                                         Class<?> serviceClass) {
    // A null context yields false instead of a lookup.
    if (context == null) {
      return false;
    }

    Context applicationContext = context.getApplicationContext();

    ActivityManager activityManager = (ActivityManager) applicationContext
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      // Integer.MAX_VALUE asks for as many running service records as the system will return.
      List<ActivityManager.RunningServiceInfo> services = activityManager
          .getRunningServices(Integer.MAX_VALUE);
      if (services != null && !services.isEmpty()) {
        int vSize = services.size();
        for (int i = 0; i < vSize; i++) {
          ComponentName component = services.get(i).service;
          // A record matches only when its package equals this app's package and its class equals
          // the fully qualified service class name.
          if (component != null && component.getPackageName().equals(context.getPackageName())) {
            if (serviceClass.getName().equals(component.getClassName())) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  public static boolean isRunningTaskExist(Context context, String processName) {

    ActivityManager am = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processList = am
        .getRunningAppProcesses();

    if (processList == null || processList.isEmpty()) {
      return false;
    }

    for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
      // Names are compared exactly, so a query for "pkg" does not match a process named
      // "pkg:push".
      if (processInfo.processName.equals(processName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * 判断当前进程是不是 Push 进程
   */
  public static boolean isPushProcess(Context context) {

    // The calling process's pid is turned into its name, which is null if the pid is not in the
    // running list.
    String processName = getProcessName(context, android.os.Process.myPid());
    MXLog.e("mxpush", "PushUtil[isPushProcess]processName:" + processName);
    // Secondary processes are named as the package plus a colon and a suffix, so a name ending in
    // ":push" marks the push process; a null name yields false.
    if (processName != null && processName.endsWith(":push")) {
      return true;
    }

    return false;
  }

  /**
   * 判断当前进程是否为主进程
   */
  public static boolean isMasterProcess(Context context) {
    String processName = getProcessName(context, android.os.Process.myPid());
    MXLog.e("mxpush", "PushUtil[isPushProcess]processName:" + processName);
    // A null or empty name, meaning the pid was not found, yields false.
    if (TextUtils.isEmpty(processName)) {
      return false;
    }
    // A name without a colon is taken as the main process: "pkg" gives true, "pkg:push" gives
    // false.
    return !processName.contains(":");

  }

  public static String getProcessName(Context context, int pid) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();

    // With no process list, no name can be found and the caller gets null.
    if (runningApps == null) {
      return null;
    }

    // The first entry whose pid matches supplies the name.
    for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
      if (procInfo.pid == pid) {
        return procInfo.processName;
      }
    }
    return null;
  }

  /**
   * 判断 Push 进程是不是存在重复的进程
   */
  public static boolean isDuplicatePushServiceExist(Context context, Class<?> serviceClazz) {

    int runningNumber = getServiceRunningNumber(context, serviceClazz);

    MXLog.log("mxpush", "[PushUtil] [isDuplicatePushServiceExist] getServiceRunningNumber {} ", runningNumber);

    // Two or more matching service records count as a duplicate; 0 or 1 gives false.
    return runningNumber > 1;
  }

  public static int getServiceRunningNumber(Context context, Class<?> serviceClazz) {

    if (context == null) {
      return 0;
    }

    // Stays 0 when the manager or the service list is unavailable.
    int i = 0;
    Context applicationContext = context.getApplicationContext();

    ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      List<ActivityManager.RunningServiceInfo> recordServices = activityManager.getRunningServices(Integer.MAX_VALUE);
      if (recordServices != null && !recordServices.isEmpty()) {
        int vSize = recordServices.size();
        for (int j = 0; j < vSize; j++) {
          ActivityManager.RunningServiceInfo info = recordServices.get(j);
          // Each counted record must match both the service class name and the application's
          // package name.
          if (serviceClazz.getName().equals(info.service.getClassName()) &&
              applicationContext.getPackageName().equals(info.service.getPackageName())) {
            ++i;
          }
        }
      }
    }


    return i;
  }

  /**
   * 获取 Push 进程 ID
   */
  public static int getPushServicePid(Context context, Class serviceClass) {

    if (context == null) {
      // -1 means there is no context or no matching service.
      return -1;
    }

    Context applicationContext = context.getApplicationContext();

    ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      List<ActivityManager.RunningServiceInfo> recordServices = activityManager.getRunningServices(Integer.MAX_VALUE);
      if (recordServices != null && !recordServices.isEmpty()) {
        int vSize = recordServices.size();
        for (int j = 0; j < vSize; j++) {
          ActivityManager.RunningServiceInfo info = recordServices.get(j);
          ComponentName service = info.service;
          // Records without a component are skipped.
          if (service == null) {
            continue;
          }
          if (service.getPackageName().equals(context.getPackageName())) {
            if (serviceClass.getName().equals(service.getClassName())) {
              // The pid of the first matching record is returned, and any later duplicates are
              // ignored.
              return info.pid;
            }
          }
        }
      }
    }

    return -1;
  }

}
