/*
 * Holds extra HTTP headers and a list of allowed hosts. isUrlInWhiteList checks a URL's host, and
 * when an entry names a port, its port as well.
 */
package com.welbefen.kit.internal.common.bean;

import android.net.Uri;
import android.text.TextUtils;

import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExtParam implements Serializable {

    HashMap<String, String> headers = new HashMap<String, String>();

    List<String> whiteList = new ArrayList<>();

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(List<String> whiteList) {
        this.whiteList = whiteList;
    }

    /**
     * 判断url是否在白名单中,有返回true,没有返回false
     */
    public boolean isUrlInWhiteList(String url) {
        // A null or empty whitelist allows every URL.
        if (whiteList == null || whiteList.isEmpty()) {
            return true;
        }
        /**
         *
         * url传递过来的域名
         *
         * whiteUrl 服务器返回来的白名单host
         *
         * 是否包含的判断规则为，是不是同一个域名
         *
         * 白名单没有配置端口时，域名一致即可
         *
         * 配置了端口n，传递过来的端口号也须是n
         */
        Uri hostedUrl = Uri.parse(url);
        for (String whiteUrl : whiteList) {
            // Each entry is logged with the "error" tag before it is checked.
            MXLog.log("error","[isUrlInWhiteList]whiteUrl{}",whiteUrl);
            if (TextUtils.isEmpty(whiteUrl)){
                continue;
            }
            if(!whiteUrl.startsWith("http")){
                whiteUrl = "http://" + whiteUrl;
            }
            Uri _whiteUrl =Uri.parse(whiteUrl);
            // A URL with no host, such as a relative path, is rejected at the first non-empty
            // entry.
            if (hostedUrl.getHost() == null) {
                return false;
            }
            // Hosts must be equal as strings, so a subdomain does not match its parent entry.
            if (hostedUrl.getHost().equals(_whiteUrl.getHost())) {
                // An entry without a port matches any port; an entry with a port needs the URL to
                // state the same port, since getPort is -1 when no port is written.
                if (_whiteUrl.getPort() == -1) {
                    return true;
                } else {
                    if (hostedUrl.getPort() == _whiteUrl.getPort()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
