package com.welbefen.client;

import android.app.Activity;
import android.content.Context;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.service.WBNetworkService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start 32, the app tunnel: with the tunnel library present (its stand-in MXVPNKit) the VPN is on by default, the
 * kit waits for the library's local proxy and sends its requests through it; uploads keep using tus under it.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {

    @After
    public void settle() throws Exception {
        OfficeSettle.settle();
    }

    @Test
    public void loginAndAnUploadGoThroughTheTunnel() throws Exception {
        StandInServer server = AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        assertTrue(MXKit.getInstance().getKitConfiguration().isVpnEnable(main));
        // A nonzero proxy port shows the local proxy was up before the kit's requests went out.
        assertNotEquals(0, MXKit.getInstance().getProxyPort());

        byte[] bytes = new byte[150000];
        // A fixed seed gives the same 150000 bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(bytes);
        File f = new File(main.getCacheDir(), "tunnel.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        List<UploadFileWrapper> files = new ArrayList<>(Arrays.asList(new UploadFileWrapper(new UploadFile(f.getName(), f))));
        RequestParams params = new RequestParams();
        params.setWbinterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CONVERSATION);
        UploadTest.Recorder rec = new UploadTest.Recorder();
        new HttpFileUploader().upload(main, files, params, rec);
        // Waiting for either outcome means a failed upload ends the wait at once instead of timing
        // out.
        AppHost.await(() -> rec.completed || rec.failed != null);
        assertTrue(rec.completed);
        // The server's bytes are looked up by the id the upload recorded on the file wrapper.
        assertArrayEquals(bytes, server.area(UploadArea.class).bytes(files.get(0).getDownloadFile().getId()));
    }

    /** Behind the tunnel a refusing server is the proxy's 502, a server error, not a refused connection. */
    @Test
    public void aServerRefusingBehindTheTunnelIsTheProxysBadGateway() throws Exception {
        AppHost.server();
        Context app = RuntimeEnvironment.getApplication();
        int port;
        // Port 0 picks a free loopback port, and closing the socket at the end of the try leaves
        // that port with no listener, so a direct connection to it would be refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        MXKit.getInstance().getKitConfiguration().switchHttpServerConfig(app, "http://127.0.0.1:" + port);
        // A one-element array lets the anonymous callback store the error that the await lambda
        // reads.
        MXError[] failed = new MXError[1];
        new WBNetworkService().joinNetwork("7", true, new WBViewCallBack(app) {
            @Override
            public void failure(MXError error) {
                failed[0] = error;
            }
        });
        AppHost.await(() -> failed[0] != null);
        // 100502 is the code the kit reports for a refused server behind the tunnel.
        assertEquals(100502, failed[0].getErrorCode());
    }
}
