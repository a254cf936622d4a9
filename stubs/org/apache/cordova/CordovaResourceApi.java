// Stand-in for Apache Cordova's CordovaResourceApi: lets plug-ins remap the URIs the web view loads
// and opens file, asset, content/resource and http(s) URIs for reading.
package org.apache.cordova;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CordovaResourceApi {

    private static final int URI_TYPE_FILE = 0;
    public static final int URI_TYPE_ASSET = 1;
    private static final int URI_TYPE_CONTENT = 2;
    private static final int URI_TYPE_HTTP = 3;
    private static final int URI_TYPE_UNKNOWN = -1;

    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final PluginManager pluginManager;

    public CordovaResourceApi(Context context, PluginManager pluginManager) {
        this.context = context;
        this.pluginManager = pluginManager;
    }

    public static int getUriType(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith(ASSET_PREFIX) ? URI_TYPE_ASSET : URI_TYPE_FILE;
        }
        // android.resource URIs share the content type here and https shares the http type, unlike
        // Cordova, which gives each its own type and also knows data and plugin URIs.
        if ("content".equalsIgnoreCase(scheme) || "android.resource".equalsIgnoreCase(scheme)) {
            return URI_TYPE_CONTENT;
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return URI_TYPE_HTTP;
        }
        return URI_TYPE_UNKNOWN;
    }

    /** The plug-ins' replacement for the URI, or the URI itself when none remaps it. */
    public Uri remapUri(Uri uri) {
        Uri remapped = pluginManager.remapUri(uri);
        return remapped != null ? remapped : uri;
    }

    /** Opens the URI; the caller closes the stream. skipThreadCheck is accepted for callers on any thread. */
    public OpenForReadResult openForRead(Uri uri, boolean skipThreadCheck) throws IOException {
        // No thread check is made here, unlike Cordova, which throws on the UI thread unless
        // skipThreadCheck is set. A data URI, which Cordova decodes, ends in the IOException
        // below.
        switch (getUriType(uri)) {
            case URI_TYPE_FILE:
                return new OpenForReadResult(mimeTypeOf(uri), new FileInputStream(uri.getPath()));
            case URI_TYPE_ASSET:
                String assetPath = uri.getPath().substring(ASSET_PREFIX.length());
                return new OpenForReadResult(mimeTypeOf(uri), context.getAssets().open(assetPath));
            case URI_TYPE_CONTENT:
                String type = context.getContentResolver().getType(uri);
                InputStream in = context.getContentResolver().openInputStream(uri);
                return new OpenForReadResult(type != null ? type : mimeTypeOf(uri), in);
            case URI_TYPE_HTTP:
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                InputStream body = connection.getInputStream();
                String contentType = connection.getContentType();
                if (contentType != null) {
                    contentType = contentType.split(";")[0].trim();
                }
                return new OpenForReadResult(contentType, body);
            default:
                throw new IOException("Cannot open URI: " + uri);
        }
    }

    private static String mimeTypeOf(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Only the type and stream are carried here, unlike Cordova's result, which also holds the
     * URI, the length and an asset file descriptor.
     */
    public static final class OpenForReadResult {
        public final String mimeType;
        public final InputStream inputStream;

        OpenForReadResult(String mimeType, InputStream inputStream) {
            this.mimeType = mimeType;
            this.inputStream = inputStream;
        }
    }
}
