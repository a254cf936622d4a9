package com.welbefen.kit.internal.core.http;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.welbefen.client.AppHost;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXKitConfiguration;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.service.WBNetworkService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A kit request (WBNetworkService.joinNetwork, run by MXHttpClientAsync over MXHttpClient) against
 * a local server set as the kit's server host: errors reach the caller's failure, and the saved
 * login token goes out as the Authorization header.
 */
@RunWith(RobolectricTestRunner.class)
public class MXHttpClientAsyncTest {

    private HttpServer server;
    /**
     * These fields are set by the test and read on the server's thread, so they are volatile.
     */
    private volatile int status;
    private volatile String body;
    private volatile String authorization;
    private final Object[] outcome = new Object[1];

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back for the host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, so the client reads it whole and not as
            // chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        AppHost.server(); // the app as freshly installed, as each test of the client does
        Context app = RuntimeEnvironment.getApplication();
        // This runs only if the kit has not been set up in this app; init is not repeated.
        if (MXKit.getInstance().getKitConfiguration() == null) {
            // as AppApplication sets the kit up
            MXKit.getInstance().init(app, new MXKitConfiguration.Builder(app).build());
        }
        // This is set after init, because the kit's configuration must exist before its host can
        // be switched.
        setHost(server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void setHost(int port) {
        MXKit.getInstance().getKitConfiguration()
                .switchHttpServerConfig(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port);
    }

    private Object join() {
        Context context = RuntimeEnvironment.getApplication();
        // The callbacks run on another thread, so the result goes into outcome and the test waits
        // for it below.
        new WBNetworkService().joinNetwork("7", true, new WBViewCallBack(context) {
            @Override
            public void success(Object returnValue) {
                outcome[0] = returnValue;
            }

            @Override
            public void failure(MXError error) {
                outcome[0] = error;
            }
        });
        AppHost.await(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void serverErrorReachesFailureWithItsMessage() {
        status = 403;
        body = "{\"errors\":{\"message\":\"not allowed\"}}";
        MXError error = (MXError) join();
        assertEquals(403, error.getErrorCode());
        assertEquals("not allowed", error.getMessage());
    }

    @Test
    public void refusedConnectionReachesFailure() {
        int port = server.getAddress().getPort();
        // Once the server has stopped, the port refuses connections. The host is set again so the
        // request targets that closed port.
        server.stop(0);
        setHost(port);
        // without the app tunnel (its local proxy would connect and answer 502 itself: VpnTunnelTest)
        MXKit.getInstance().getKitConfiguration().setVpnEnable(RuntimeEnvironment.getApplication(), false);
        // a refused connection is reported as such (-1015), not as a general I/O error
        MXError error = (MXError) join();
        assertEquals(-1015, error.getErrorCode());
    }

    @Test
    public void savedTokenIsSentAsBearerHeader() {
        UserToken token = new UserToken();
        token.setAccess_token("tok-123");
        // The token is saved through the same store the request reads it from, before the request
        // is made.
        MXPreferenceEngine.getInstance(RuntimeEnvironment.getApplication()).saveUserToken(token);
        status = 200;
        body = "{\"meta\":{\"network\":{\"id\":7,\"name\":\"net\"}}}";
        assertTrue(join() instanceof ExternalNetworkPO);
        assertEquals("Bearer tok-123", authorization);
    }
}
