/*
 * Binds app-store entries to list rows showing an avatar, a name and a checkbox, and tracks which
 * apps the user has ticked. The constructor keeps the passed list by reference, so the rows
 * reflect the activity's appList. Only entries whose type is not 0 get a visible checkbox. Each
 * toggle updates selectedApps and tells the listener whether the selection is empty, and
 * getSelectedApps hands that same list to the activity on confirm.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class AppsAddAdapter extends BaseAdapter {

    private Context ctx = null;
    private List<AppInfo> data = null;
    /**
     * Membership is tested with List.contains, so it depends on how AppInfo defines equality.
     */
    private List<AppInfo> selectedApps = new ArrayList<AppInfo>();
    /**
     * Shared field reset on each getView call; it only holds the holder of the row being bound.
     */
    private ViewHolder holder;
    private AppsAddActivity.OnCheckBoxClickListener listener;

    public AppsAddAdapter(Context ctx, List<AppInfo> data) {
        this.ctx = ctx;
        this.data = data;
    }

    private class ViewHolder {
        ImageView avatar;
        TextView name;
        CheckBox addCheck;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int index) {
        return data.get(index);
    }

    /**
     * The item id is simply the row position.
     */
    public long getItemId(int index) {
        return index;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            final AppInfo app = data.get(position);
            // New rows are inflated and their child views are cached in the row's tag; recycled
            // rows reuse that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_public_item, null);
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.addCheck = (CheckBox) view.findViewById(R.id.mx_apps_add_check);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ImageLoader loader = ImageLoader.getInstance();
            holder.name.setText(app.getName());
            if (app.getAvatar_url() != null) {
                loader.displayImage(app.getAvatar_url(), holder.avatar, MXKit.getInstance()
                        .getAvatarDisplayImageOptions());
            }
            // Type 0 apps get an invisible checkbox, which still keeps its space in the row
            // layout.
            if (app.getType() == 0) {
                holder.addCheck.setVisibility(View.INVISIBLE);
            } else {
                holder.addCheck.setVisibility(View.VISIBLE);
                // The click handler reads the entry at position when clicked, and it needs
                // setListener to have been called first, as prepareViewData does.
                holder.addCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedApps.contains(data.get(position))) {
                            ((CheckBox) v).setChecked(false);
                            selectedApps.remove(data.get(position));
                        } else {
                            ((CheckBox) v).setChecked(true);
                            selectedApps.add(data.get(position));
                        }

                        // Reports true when the last tick is removed, so the activity hides the
                        // confirm button.
                        if (selectedApps.size() == 0) {
                            listener.onCheckBoxClick(true);
                        } else {
                            listener.onCheckBoxClick(false);
                        }
                    }
                });

            }
            // The checked state is set from selectedApps on every bind, because a recycled row may
            // still show another app's tick.
            if (selectedApps.contains(data.get(position))) {
                holder.addCheck.setChecked(true);
            } else {
                holder.addCheck.setChecked(false);
            }

        } catch (OutOfMemoryError oom) {
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            MXLog.e("mx_app_warning", ex);
        }
        return view;
    }

    /**
     * Returns the live list, not a copy, so later ticks also change what the caller holds.
     */
    public List<AppInfo> getSelectedApps() {
        return selectedApps;
    }

    public void setListener(AppsAddActivity.OnCheckBoxClickListener listener) {
        this.listener = listener;
    }
}
