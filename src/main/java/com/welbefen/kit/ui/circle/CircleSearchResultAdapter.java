/*
 * Supplies the rows of the circle search list from an in-memory list of CircleSearchResult items,
 * which the activity fills with append, update and clear; each of these notifies the list. getView
 * inflates a row once and keeps its views in a ViewHolder tag. It then binds the sender's name and
 * avatar from the person cache, a bracketed message-type label, the body, a formatted creation
 * time and the group name from the group cache. A tap on the content text goes to the listener
 * given by setContentClicklListener, with a null AdapterView and the adapter position.
 */
package com.welbefen.kit.ui.circle;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class CircleSearchResultAdapter extends BaseAdapter {

	private List<CircleSearchResult> resultList = new ArrayList<CircleSearchResult>();

	private Context mContext;

	/**
	 * Holder of the row bound most recently; getView reassigns it on every call, so it is only
	 * meaningful within that call.
	 */
	private ViewHolder holder;

	/**
	 * Receives content-text taps; the activity passes the same listener it sets for row clicks.
	 */
	private AdapterView.OnItemClickListener onContentClicklListener;

	public CircleSearchResultAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public Object getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the result's own id converted with Long.valueOf, not the row's position.
		CircleSearchResult item = (CircleSearchResult) this.getItem(position);
		return Long.valueOf(item.getId()).longValue();
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		CircleSearchResult item = (CircleSearchResult) this.getItem(position);
		// A new row is inflated without a parent and its holder is stored as the tag; a recycled
		// row reuses the holder from its tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.mx_circle_search_result_item, null);
			holder.content = (SpannableTextView) view.findViewById(R.id.content);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.created_at = (TextView) view.findViewById(R.id.created_at);
			holder.message_type = (TextView) view.findViewById(R.id.message_type);
			holder.group_name = (TextView) view.findViewById(R.id.group_name);
			holder.group_bg = (LinearLayout) view.findViewById(R.id.layout_group_name_background);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, item.getSender_id());
		// A new listener is set on each bind so that a recycled row reports the position of the
		// item it now shows. The null AdapterView tells the activity that the position already
		// excludes header rows.
		holder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onContentClicklListener != null) {
					onContentClicklListener.onItemClick(null, arg0, position, 0);
				}
			}
		});

		// Only the text, task, event, poll and announcement types get a label; any other type
		// leaves shortName empty, which clears a recycled row's label.
		MessageType messageType = WBSysUtils.getMessageType(item.getApp_type());
		String shortName = "";
		switch (messageType) {
		case MESSAGE_TYPE_TEXT:
			shortName = mContext.getResources().getString(R.string.mx_message_type_text);
			break;
		case MESSAGE_TYPE_TASK:
			shortName = mContext.getResources().getString(R.string.mx_message_type_task);
			break;
		case MESSAGE_TYPE_ACTIVITY:
			shortName = mContext.getResources().getString(R.string.mx_message_type_event);
			break;
		case MESSAGE_TYPE_POLL:
			shortName = mContext.getResources().getString(R.string.mx_message_type_vote);
			break;
		case MESSAGE_TYPE_ANNOUCEMENT:
			shortName = mContext.getResources().getString(R.string.mx_message_type_annoucement);
			break;
		default:
			break;
		}
		// Brackets are added only around a non-empty label, so a task shows as its label inside
		// square brackets.
		if (!TextUtils.isEmpty(shortName)) {
			shortName = "[" + shortName + "]";
		}
		holder.message_type.setText(shortName);

		holder.content.setText(item.getBody());
		ImageLoader imageLoader = ImageLoader.getInstance();

		// A null avatar URL is loaded too, so a recycled row drops the avatar of an earlier item.
		imageLoader.displayImage(cachePerson.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
		holder.name.setText(cachePerson.getName());

		String fullCreateAt = item.getCreated_at();
		// The ISO 8601 creation time is shown as month, day and 24-hour time.
		String createAt = SystemDateUtils.iso8601ToCustomerDate(fullCreateAt, "M月d日 HH:mm");
		holder.created_at.setText(createAt);
		// Cached groups are keyed by the group id in string form.
		String circle_id = String.valueOf(item.getGroup_id());
		GroupPO groupPO = MXCacheManager.getInstance().cachedGroups().get(circle_id);
		if (groupPO != null) {
			holder.group_name.setText(groupPO.getName());
		}
		// && binds tighter than ||. The group background is hidden when the single-circle setting
		// is on and the group is a cached main group, or whenever the circle manager has a message
		// type set.
		if (ResourceUtil.getConfBoolean(mContext, "mx_show_single_circle", false) && groupPO != null && groupPO.isMain() || MXUIEngine.getInstance().getCircleManager().getMessageType() != null) {
			holder.group_bg.setVisibility(View.GONE);
		} else {
			holder.group_bg.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Replaces every row with the contents of result.
	 */
	public void update(ArrayList<CircleSearchResult> result) {
		resultList.clear();
		resultList.addAll(result);
		notifyDataSetChanged();
	}

	/**
	 * Adds result after the existing rows, as the activity does for each loaded page.
	 */
	public void append(ArrayList<CircleSearchResult> result) {
		resultList.addAll(result);
		notifyDataSetChanged();
	}

	public void clear() {
		resultList.clear();
		notifyDataSetChanged();
	}

	public void setContentClicklListener(AdapterView.OnItemClickListener contentClicklListener) {

		this.onContentClicklListener = contentClicklListener;
	}

	/**
	 * Row views found once at inflation and reused while the row is recycled.
	 */
	private class ViewHolder {

		SpannableTextView content;

		ImageView avatar;

		TextView name;

		TextView created_at;

		TextView group_name;

		TextView message_type;

		LinearLayout group_bg;

	}

}
