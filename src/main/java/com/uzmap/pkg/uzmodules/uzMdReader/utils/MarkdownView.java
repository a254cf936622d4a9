package com.uzmap.pkg.uzmodules.uzMdReader.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A web view that shows a Markdown file rendered to HTML. Local files and the app's assets
 * ("file:///android_asset/...") are read at once, http(s) files on a background thread; relative
 * links and images resolve against the file's folder.
 */
public class MarkdownView extends WebView {

    private static final String TAG = "MarkdownView";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadMarkdownFile(final String path) {
        // A null or empty path does nothing.
        if (path == null || path.length() == 0) {
            return;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(path).openStream()) {
                        final String markdown = read(in);
                        // post runs the rendering on the view's own thread, where WebView calls
                        // must be made.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loadMarkdown(markdown, path);
                            }
                        });
                    } catch (IOException e) {
                        Log.e(TAG, "cannot read " + path, e);
                    }
                }
            }).start();
            return;
        }
        try (InputStream in = open(path)) {
            loadMarkdown(read(in), path.startsWith("/") ? "file://" + path : path);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path, e);
        }
    }

    private void loadMarkdown(String markdown, String fileUrl) {
        String body = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
        String html = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><style>img{max-width:100%;}</style>"
                + "</head><body>" + body + "</body></html>";
        String baseUrl = fileUrl.substring(0, fileUrl.lastIndexOf('/') + 1);
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    private InputStream open(String path) throws IOException {
        if (path.startsWith(ASSET_PREFIX)) {
            return getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new FileInputStream(new File(path));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // The whole file is decoded at once, so a multi-byte character split across two buffers
        // still decodes correctly.
        return out.toString("UTF-8");
    }
}
