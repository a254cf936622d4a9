package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.ui.news.activity.NewsSearchActivity;

/** What the host gives the kit's news tab: its header, whose search button opens the news search. */
public final class NewsTab {

    private NewsTab() {
    }

    static void install(final Activity host) {
        // Inflated without a parent, so the root's layout params from the layout file are dropped.
        View header = LayoutInflater.from(host).inflate(R.layout.client_news_header, null);
        header.findViewById(R.id.news_header_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener holds the host activity for as long as the kit keeps this header.
                host.startActivity(new Intent(host, NewsSearchActivity.class));
            }
        });
        MXUIEngine.getInstance().getNewsManager().setHeaderView(header);
    }
}
