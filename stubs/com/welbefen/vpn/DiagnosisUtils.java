// Stand-in for the outside app-tunnel library's DiagnosisUtils (com.welbefen.vpn), which the kit's diagnostics
// screen loads by reflection (DiagnosisManager.startTunnelDiagnosis): only the member the kit calls. diagnosis()
// checks the tunnel (the MXVPNKit stand-in's local proxy) for real on a background thread: the proxy is
// listening, and the server host's update info is fetched through it; each step is reported through
// DiagnosisManager.Log.
package com.welbefen.vpn;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.plugin.android.dignostic.DiagnosisManager;
import com.welbefen.mxsocks.manager.MXVPNKit;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class DiagnosisUtils {

    public void diagnosis() {
        Thread t = new Thread(() -> {
            if (!Boolean.TRUE.equals(new MXVPNKit().checkProxyServer())) {
                DiagnosisManager.Log("tunnel: the local proxy is not running");
                return;
            }
            int port = MXKit.getInstance().getProxyPort();
            DiagnosisManager.Log("tunnel: local proxy listening on 127.0.0.1:" + port);
            String host = MXKit.getInstance().getKitConfiguration().getServerHost();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(host + "/api/v1/mobile/update_info").openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                int code = c.getResponseCode();
                c.disconnect();
                DiagnosisManager.Log(code == 502 ? "tunnel: " + host + " not reached through the proxy (502)"
                        : "tunnel: " + host + " reached through the proxy (HTTP " + code + ")");
            } catch (Exception e) {
                DiagnosisManager.Log("tunnel: " + host + " not reached through the proxy: " + e);
            }
        }, "tunnel-diagnosis");
        t.setDaemon(true);
        t.start();
    }
}
