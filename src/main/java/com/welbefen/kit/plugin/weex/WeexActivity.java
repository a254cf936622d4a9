/*
 * Hosts a Weex page. onCreate builds one WXSDKInstance with this activity as its render listener,
 * reads a serialized AppPluginConfig from the launch intent, and then renders either a remote
 * bundle or a local file named by that config. When rendering produces a root view, onViewCreated
 * installs it as the whole content view in place of the placeholder layout. The resume, pause,
 * stop and destroy callbacks pass through to the instance so that the page follows the activity
 * lifecycle.
 */
package com.welbefen.kit.plugin.weex;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.io.File;

public class WeexActivity extends BaseActivity implements IWXRenderListener {

  /**
   * Created in onCreate before handleUrl uses it; the lifecycle methods still null-check it before
   * forwarding.
   */
  WXSDKInstance mWXSDKInstance;
  private String url;

  private AppPluginConfig appPluginConfig;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_weex_main_activity);
    mWXSDKInstance = new WXSDKInstance(this);
    mWXSDKInstance.registerRenderListener(this);
    handleIntent();
    handleUrl();
  }

  private void handleIntent() {
    // Stays null when the intent lacks this extra, and then handleUrl renders nothing, so the
    // placeholder layout stays on screen.
    appPluginConfig = (AppPluginConfig) getIntent().getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
  }

  private void handleUrl() {
    if (appPluginConfig == null) {
      return;
    }
    url = appPluginConfig.getLaunchUrl();
    // A null or empty launch URL falls back to index.js, which does not start with http and so is
    // resolved against the app base path below.
    if (TextUtils.isEmpty(url)) {
      url = "index.js";
    }
    // Any URL starting with http, including https, is fetched by the SDK; anything else is read
    // from disk and passed to render as source text.
    if (url.startsWith("http")) {
      mWXSDKInstance.renderByUrl("WXSample", url, null, null, -1, -1, WXRenderStrategy.APPEND_ASYNC);
    } else {
      String path = appPluginConfig.getAppBasePath();
      if (path.startsWith("file:")) {
        path = path.replace("file://", "");
      }
      if (!path.endsWith(File.separator)) {
        path = path + File.separator;
      }
      String content = FileUtils.loadFileContent(path + url);

      mWXSDKInstance.render("WXSample", content, null, null, -1, -1, WXRenderStrategy.APPEND_ASYNC);

    }
  }

  @Override public void onViewCreated(WXSDKInstance wxsdkInstance, View view) {
    setContentView(view);
  }

  @Override public void onRenderSuccess(WXSDKInstance wxsdkInstance, int i, int i1) {

  }

  @Override public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int i, int i1) {

  }

  @Override public void onException(WXSDKInstance wxsdkInstance, String s, String s1) {

  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mWXSDKInstance != null) {
      mWXSDKInstance.onActivityResume();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mWXSDKInstance != null) {
      mWXSDKInstance.onActivityStop();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mWXSDKInstance != null) {
      mWXSDKInstance.onActivityPause();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mWXSDKInstance != null) {
      mWXSDKInstance.onActivityDestroy();
    }
  }
}
