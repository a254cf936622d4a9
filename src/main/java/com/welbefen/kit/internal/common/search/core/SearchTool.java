/*
 * Base for search tools: a subclass runs search for a query, then calls sendSearchResult, which
 * wraps the result list and a type code in a Message for the handler set earlier with
 * setSearchResutHandler.
 */
package com.welbefen.kit.internal.common.search.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;

import java.util.List;

public abstract class SearchTool {

    protected Handler searchResutHandler;

    /**
     * Set search result handler
     */
    public void setSearchResutHandler(Handler handler) {
        this.searchResutHandler = handler;
    }

    abstract void search(Context context, String condition);

    protected void sendSearchResult(Activity context, final List<CommonSearchResult> searchResults,
                                    final int type) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                msg.what = type;
                msg.obj = searchResults;
                // Calls handleMessage directly, so the handler runs inside this UI-thread Runnable
                // rather than from its message queue.
                searchResutHandler.handleMessage(msg);
            }
        });
    }

}
