package com.welbefen.kit.internal.core.imageloader.cache;

import com.bumptech.glide.Glide;
import com.welbefen.kit.ContextProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The files of fetched images in Glide's disk cache, one per address, named by the SHA-256 of
 * the address (the key Glide caches server images under).
 */
public class ImageCacheUtils {

    public static File getImage(String url) {
        return new File(Glide.getPhotoCacheDir(ContextProvider.getContext()), key(url));
    }

    public static boolean imageExist(String url) {
        // A null address is never reported as cached; isFile also rules out a directory of that
        // name.
        return url != null && getImage(url).isFile();
    }

    public static void clearDiskCache(String url) {
        if (url != null) {
            // A missing file is not an error; the result of delete is ignored.
            getImage(url).delete();
        }
    }

    private static String key(String url) {
        try {
            StringBuilder name = new StringBuilder();
            // String.valueOf turns null into "null". The 32 digest bytes give a name of 64 hex
            // characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
