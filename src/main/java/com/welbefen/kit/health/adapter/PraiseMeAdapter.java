/*
 * Feeds a list widget with rows for HealthPraiseMePO entries, each row showing an avatar, a name
 * and a time text. The constructor builds one set of Glide RequestOptions that every row's avatar
 * load reuses. getCount and getItem read the shared list, and getView inflates or recycles a row
 * and fills it from the entry at that position.
 */
package com.welbefen.kit.health.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.R;
import com.welbefen.kit.health.bean.HealthPraiseMePO;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

public class PraiseMeAdapter extends BaseAdapter {

	private Context mCotext;

	private List<HealthPraiseMePO> list;
	private RequestOptions options;

	public PraiseMeAdapter(Context context, List<HealthPraiseMePO> list) {
		this.mCotext = context;
		this.list = list;
		// Memory caching stays on, the fetched source data is cached on disk, the default avatar
		// serves as both placeholder and error image, and a 200-pixel corner radius rounds the
		// avatar.
		options = new RequestOptions()
				.skipMemoryCache(false)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.error(R.drawable.mx_default_icon_avatar)
				.placeholder(R.drawable.mx_default_icon_avatar)
				.transform(new RoundedCorners(200));
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the widget shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow row order, not the entry itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row inflates the layout and looks up its three views; a recycled row reuses
		// the holder kept in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mCotext, R.layout.mx_health_praise_me_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.mx_health_praise_me_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.mx_health_praise_me_name);
			holder.time = (TextView) convertView.findViewById(R.id.mx_health_praise_me_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is set again on each call, so a recycled row does not keep the previous
		// entry's name or time.
		ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(list.get(position).getImage_url()), holder.avatar,
				options);
		holder.name.setText(list.get(position).getName());
		holder.time.setText(DateUtils.getCurrentTimeSpace(list.get(position).getTime(), mCotext));
		return convertView;
	}

	class ViewHolder {

		ImageView avatar;

		TextView name;

		TextView time;
	}
}
