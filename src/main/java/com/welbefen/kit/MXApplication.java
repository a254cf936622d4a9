/*
 * Application subclass that runs once per process at startup. It creates a Handler tied to the
 * main looper and registers the WeChat, QQ Zone and Sina Weibo share credentials from string
 * resources with the Umeng PlatformConfig. It then initializes UMShareAPI.
 */
package com.welbefen.kit;

import android.app.Application;
import android.os.Handler;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

public class MXApplication extends Application
{
  private Handler mainHandler;
  
  /**
   * Returns null until onCreate has run. After that, anything posted to the handler runs on the UI
   * thread.
   */
  public Handler getMainHandler()
  {
    return this.mainHandler;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.mainHandler = new Handler(getMainLooper());
    PlatformConfig.setWeixin(getString(R.string.umeng_shareto_wxid), getString(R.string.umeng_shareto_wxsecret));
    PlatformConfig.setQQZone(getString(R.string.umeng_shareto_qzoneid), getString(R.string.umeng_shareto_qzonesecret));
    PlatformConfig.setSinaWeibo(getString(R.string.umeng_shareto_sinaid), getString(R.string.umeng_shareto_sinsecret), getString(R.string.umeng_shareto_sinsredirecturl));
    // The credentials are registered before the share API is obtained. An exception here is
    // printed and swallowed, so app startup still completes.
    try
    {
      UMShareAPI.get(this);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
