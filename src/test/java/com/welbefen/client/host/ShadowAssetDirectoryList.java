package com.welbefen.client.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host fix for Robolectric: its AssetManager.list(dir) answers every file below dir by its path
 * ("news/plugin.properties"), where a device answers the names of dir's own entries ("news"), as
 * the kit's bundled plug-in copy expects. The paths are cut to their first name.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetDirectoryList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] found = ShadowArscAssetManager14.nativeList(ptr, path);
        // A path with no list stays null, as the real call answers it.
        if (found == null) {
            return null;
        }
        // The set drops the repeats from a directory with several files and keeps the order in
        // which names first appear. For example, news/a and news/b give one "news".
        Set<String> names = new LinkedHashSet<>();
        for (String entry : found) {
            names.add(entry.contains("/") ? entry.substring(0, entry.indexOf('/')) : entry);
        }
        return names.toArray(new String[0]);
    }
}
