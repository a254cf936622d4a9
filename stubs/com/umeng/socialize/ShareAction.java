// Stand-in for Umeng's ShareAction. The platforms' apps are not here, so the share the code builds
// (text, image address or link with title and description) goes to Android's share sheet. The
// listener hears, on the main thread, onStart and then onResult once the sheet is shown, or onError
// when the platform has no app id configured, there is nothing to share or no app takes it.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private String subject;
    private String text;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        if (web != null) {
            subject = web.getTitle();
            text = join(web.getTitle(), web.getDescription(), web.getUrl());
        }
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        if (image != null) {
            text = image.getUrl();
        }
        return this;
    }

    /**
     * Each of withText and withMedia overwrites text, so the last call wins. Umeng keeps text and
     * media apart.
     */
    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public void share() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart(platform);
                }
                Throwable error = null;
                if (platform == null || !PlatformConfig.isConfigured(platform)) {
                    error = new IllegalStateException("Share platform " + platform + " has no app id configured");
                } else if (TextUtils.isEmpty(text)) {
                    error = new IllegalArgumentException("Nothing to share");
                } else {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, subject);
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    try {
                        activity.startActivity(Intent.createChooser(send, platform.name()));
                    } catch (ActivityNotFoundException e) {
                        error = e;
                    }
                }
                if (listener != null) {
                    if (error == null) {
                        // This is sent even if the user backs out. Unlike Umeng, this stub never
                        // calls onCancel.
                        listener.onResult(platform);
                    } else {
                        listener.onError(platform, error);
                    }
                }
            }
        });
    }

    private static String join(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part) && joined.indexOf(part) < 0) {
                if (joined.length() > 0) {
                    joined.append('\n');
                }
                joined.append(part);
            }
        }
        return joined.toString();
    }
}
