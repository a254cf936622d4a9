package com.welbefen.kit.api.internal;

import com.welbefen.kit.api.callback.MXApiCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Parks API callbacks while another screen runs: putCallback gives a key that travels in an
 * Intent, popCallback takes the callback back out (once).
 */
public class MXCallbackHost {

    private static final MXCallbackHost INSTANCE = new MXCallbackHost();

    private final Map<String, MXApiCallback> callbacks = new HashMap<String, MXApiCallback>();

    private MXCallbackHost() {
    }

    public static MXCallbackHost getInstance() {
        return INSTANCE;
    }

    /** Returns the key for the callback, or null for a null callback. */
    public synchronized String putCallback(MXApiCallback callback) {
        if (callback == null) {
            return null;
        }
        String key = UUID.randomUUID().toString();
        callbacks.put(key, callback);
        return key;
    }

    public synchronized MXApiCallback popCallback(String key) {
        return key == null ? null : callbacks.remove(key);
    }
}
