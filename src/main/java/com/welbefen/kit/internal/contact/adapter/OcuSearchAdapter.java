/*
 * Shows service accounts in the shared simple contact row: avatar, name and signature, with the
 * letter heading and check mark hidden. When a search condition is set, the name is passed to the
 * highlight builder and shown as HTML; otherwise it is plain text. The signature line is hidden
 * when it is empty.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

/**
 * Service accounts found by a search: avatar, name with the searched words marked, and the
 * account's signature.
 */
public class OcuSearchAdapter extends BaseAdapter {

    protected final Context context;

    private final List<ConversationOCUOwner> owners;

    /**
     * Null or empty means no highlighting; a change takes effect on the next redraw of the rows.
     */
    private String condition;

    public OcuSearchAdapter(Context context, List<ConversationOCUOwner> owners) {
        this.context = context;
        this.owners = owners;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    @Override
    public int getCount() {
        return owners.size();
    }

    @Override
    public Object getItem(int position) {
        return owners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mx_contact_simple_item, null);
        }
        ConversationOCUOwner owner = owners.get(position);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView name = (TextView) view.findViewById(R.id.contact_name);
        TextView detail = (TextView) view.findViewById(R.id.contact_detail);
        view.findViewById(R.id.contact_letter).setVisibility(View.GONE);
        view.findViewById(R.id.selectIcon).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(owner.getAvatar_url())) {
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(owner.getAvatar_url()), avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions());
        } else {
            avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        }
        // A null name becomes "", so both the highlight builder and setText always get a string.
        String personName = owner.getPerson_name() == null ? "" : owner.getPerson_name();
        // The highlight builder returns HTML, or null when there is nothing to mark; null falls
        // back to the plain name.
        String highlighted = TextUtils.isEmpty(condition) ? null
                : StringUtils.buildConditionHighlight(context, new StringBuilder(personName), condition, 0);
        name.setText(highlighted == null ? personName : Html.fromHtml(highlighted));
        // The text is set even when the line is hidden, so a recycled row does not keep another
        // account's signature.
        detail.setVisibility(TextUtils.isEmpty(owner.getSignature()) ? View.GONE : View.VISIBLE);
        detail.setText(owner.getSignature());
        return view;
    }
}
