package com.welbefen.kit.plugin.weex.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import java.lang.reflect.Field;

/**
 * 给WXSDKEngine添加ImageAdapter
 */
public class ImageAdapter implements IWXImgLoaderAdapter {

  @Override
  public void setImage(final String url, final ImageView view, WXImageQuality quality, WXImageStrategy strategy) {

    WXSDKManager.getInstance().postOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Skips views without layout params; the width and height check below also skips views
        // sized zero or negative, so nothing loads into an unsized view.
        if (view == null || view.getLayoutParams() == null) {
          return;
        }

        if (TextUtils.isEmpty(url)) {
          view.setImageBitmap(null);
          return;
        }

        String tempUrl = url;
        if(!tempUrl.startsWith("http") && !tempUrl.startsWith("drawable://")){
          // Relative paths get the server host prefixed, e.g. "/img/a.png" becomes host +
          // "/img/a.png"; the original url is appended, not tempUrl.
          tempUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
        }

        if (view.getLayoutParams().width <= 0 || view.getLayoutParams().height <= 0) {
          return;
        }

        //本地图片的加载
        if(tempUrl != null && tempUrl.startsWith("drawable://")){
          getImageBydrawableName(view, tempUrl);
        }else{
        	ImageLoader.getInstance().displayImage(tempUrl,view);
        }
      }
    }, 0);
  }

  /**
   * 根据url如果中含有drawable协议，可以使用drawable://，根据drawable获取本地图片
   * 
   * @param view
   * @param uri
   */
  private void getImageBydrawableName(View view, String uri){
    String[] temp=uri.split("//");
    String name = "";
    if(temp!=null&&temp.length>1){
      name = temp[1];
    }
    try {
      Field localField =  R.drawable.class.getField(name);
      // The resource id goes to the view background, not to the ImageView image source.
      view.setBackgroundResource(localField.getInt(localField));
    } catch (NoSuchFieldException e) {
      MXLog.e("mx_app_warning",e);
    } catch (IllegalAccessException e) {
      MXLog.e("mx_app_warning",e);
    }
  }
}
