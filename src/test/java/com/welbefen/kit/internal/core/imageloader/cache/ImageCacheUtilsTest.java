package com.welbefen.kit.internal.core.imageloader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheUtilsTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private String url;

    @Before
    public void serveAnAvatar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A fetched image is the cached file the kit opens; cached it is not fetched again until cleared. */
    @Test
    public void fetchedImageIsACacheHitUntilCleared() throws Exception {
        assertFalse(ImageCacheUtils.imageExist(url));

        File loaded = fetch();
        assertTrue(ImageCacheUtils.imageExist(url));
        assertEquals(loaded.getCanonicalFile(), ImageCacheUtils.getImage(url).getCanonicalFile());
        fetch();
        assertEquals(1, hits.get());

        ImageCacheUtils.clearDiskCache(url);
        assertFalse(ImageCacheUtils.imageExist(url));
        fetch();
        assertEquals(2, hits.get());
    }

    private File fetch() throws InterruptedException {
        final File[] result = new File[1];
        Glide.with(RuntimeEnvironment.getApplication()).asFile().load(url).into(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {
                result[0] = resource;
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }
}
