/*
 * A text post whose screen also shows a card for a link passed in the intent. It supplies that
 * link, and the id of a shared circle thread, to the base screen's sending through the
 * getShareLink and getOriginMessageId overrides. The screen closes at once when no link was
 * passed.
 */
package com.welbefen.kit.internal.circle;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

/**
 * A work-circle post carrying a shared link ("MXKIT_WEB_SHARE_GRAPH"): the link's card under
 * the text. The text typed here is not kept as the circle's draft.
 */
public class NewMessageShareGraphActivity extends NewMessageTextActivity {

    private ShareLink shareLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the link is already set while the base screen builds
        // itself.
        shareLink = (ShareLink) getIntent().getSerializableExtra("MXKIT_WEB_SHARE_GRAPH");
        super.onCreate(savedInstanceState);
        // The share title is used only when the caller gave no title.
        if (TextUtils.isEmpty(title)) {
            titeName.setText(R.string.mx_shareto_circle);
        }
        // Checked after super.onCreate, so the base screen is fully created before the activity
        // finishes.
        if (shareLink == null) {
            finish();
            return;
        }
        RelativeLayout plugin = (RelativeLayout) baseView.findViewById(R.id.plugin);
        View card = LayoutInflater.from(this).inflate(R.layout.mx_new_message_share_graph, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the card at the bottom of the plugin area.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        plugin.addView(card, params);
        ((TextView) card.findViewById(R.id.share_graph_title)).setText(shareLink.getTitle());
        TextView desc = (TextView) card.findViewById(R.id.share_graph_desc);
        // An empty description is hidden, so it leaves no gap in the card.
        desc.setVisibility(TextUtils.isEmpty(shareLink.getDesc()) ? View.GONE : View.VISIBLE);
        desc.setText(shareLink.getDesc());
        ImageView image = (ImageView) card.findViewById(R.id.share_graph_image);
        // Without a thumbnail, the image view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(shareLink.getThumbnail())) {
            ImageLoader.getInstance().displayImage(shareLink.getThumbnail(), image);
        }
    }

    @Override
    protected ShareLink getShareLink() {
        return shareLink;
    }

    /** A post of the circle shared from its share sheet: the thread its card opens. */
    @Override
    protected String getOriginMessageId() {
        String prefix = "native://showThread?";
        String appUrl = shareLink == null ? null : shareLink.getAppUrl();
        return appUrl != null && appUrl.startsWith(prefix) ? appUrl.substring(prefix.length()) : null;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the base pause sees it and keeps no draft.
        isNeedStoreDraft = false;
        super.onPause();
    }
}
