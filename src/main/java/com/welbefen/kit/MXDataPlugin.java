package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.api.bean.ShareLink;

/**
 * Hooks the host app can set into the kit's data screens. A share-link listener gets the first
 * chance at a tapped link; returning true means the host handled it.
 */
public class MXDataPlugin {

    private static final MXDataPlugin INSTANCE = new MXDataPlugin();

    private MXShareLinkListener shareLinkListener;

    private MXDataPlugin() {
    }

    public static MXDataPlugin getInstance() {
        return INSTANCE;
    }

    public MXShareLinkListener getMXShareLinkListener() {
        return shareLinkListener;
    }

    public void setMXShareLinkListener(MXShareLinkListener listener) {
        shareLinkListener = listener;
    }

    public interface MXShareLinkListener {
        boolean onLinkClicked(Context context, ShareLink link);
    }
}
