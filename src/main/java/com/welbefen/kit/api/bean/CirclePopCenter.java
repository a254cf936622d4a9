/*
 * Drop-down popup that lets the current user pick which work-circle groups to view and reports the
 * choice to a Handler supplied by the caller. The constructor wires fixed controls (create circle,
 * group list, mask) that launch activities or dismiss the popup. init() rebuilds the list from the
 * cached current identity: an 'all' row, category rows with their nested groups, then sorted
 * standalone groups, placed in a plain or a scrolling container depending on the item count. Taps
 * record selectedGroup or selectedCategoryID and post message 0 (all) or 1 (one group, as obj).
 * init() fills the rows, so it runs before show() for content to appear.
 */
package com.welbefen.kit.api.bean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.GroupMembersActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.contact.NewCircleActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CirclePopCenter extends PopupWindow {
    /**
     * Receives selection results: what 0 when the 'all' row is tapped, what 1 with the picked
     * GroupPO as obj. It is used without a null check, so it must be set before any row can be
     * tapped.
     */
    private Handler switchPopHandler;
    private Activity mContext = null;
    private LinearLayout new_workcircle_btn = null;
    private View mask_area = null;
    private View view_divider = null;

    private ScrollView all_group_scroll;
    private LinearLayout all_group_scroll_layout;
    private LinearLayout all_groups_layout;
    private LinearLayout view_group_list;
    /**
     * Id of the category row last marked by refreshPopLayout; -1 means no category is marked.
     */
    private int selectedCategoryID = -1;
    /**
     * Group sent with the last what-1 message; the 'all' row resets it to null.
     */
    private GroupPO selectedGroup = null;
    /**
     * Maps a category id to its inflated row, filled by addCategorys and read by refreshPopLayout
     * to restyle rows. Entries persist across init() calls, and a repeated id keeps only the last
     * row.
     */
    private Map<Integer, View> catagoryMap = new HashMap<Integer, View>();
    private LayoutInflater mInflater = null;
    private LinearLayout all_my_attention;
    /**
     * Group id to GroupPO map fetched once in the constructor; every group id from the identity is
     * resolved through it, and ids with no entry produce no row.
     */
    private HashMap<String, GroupPO> cachedGroups = null;
    private LinearLayout circle_option_layout;

    /**
     * rootView must be the inflated popup layout holding the ids looked up below; the three views
     * that get click listeners are dereferenced unconditionally.
     */
    public CirclePopCenter(Activity context, View rootView, int width,
            int height) {
        // Passing true makes the window focusable, so it takes key and touch focus while shown.
        super(rootView, width, height, true);
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        cachedGroups = MXCacheManager.getInstance().cachedGroups();
        all_group_scroll = (ScrollView) rootView
                .findViewById(R.id.all_group_scroll);
        all_group_scroll_layout = (LinearLayout) rootView
                .findViewById(R.id.all_group_scroll_layout);
        all_groups_layout = (LinearLayout) rootView
                .findViewById(R.id.all_groups_layout);
        view_group_list = (LinearLayout) rootView
                .findViewById(R.id.view_group_list);
        new_workcircle_btn = (LinearLayout) rootView
                .findViewById(R.id.new_workcircle_btn);
        mask_area = rootView.findViewById(R.id.mask_area);
        view_divider = rootView.findViewById(R.id.view_divider);
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background lets PopupWindow treat outside touches and the back key as
        // dismissals on older platform versions.
        setBackgroundDrawable(new BitmapDrawable());

        circle_option_layout = (LinearLayout) rootView
                .findViewById(R.id.circle_option_layout);
        // Create button: starts the new-circle screen for a result through the host activity, then
        // closes the popup.
        new_workcircle_btn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewCircleActivity.startNewCircleActivityForsult(mContext);
                dismiss();
            }
        });
        // Group-list row opens GroupActivity and closes the popup after launching it.
        view_group_list.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CirclePopCenter.this.mContext, GroupActivity.class);
                mContext.startActivity(intent);
                dismiss();
            }
        });
        // Tapping the mask view only dismisses the popup.
        mask_area.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Sets the scroll container to full width and an orientation-dependent height read from
     * dimension resources. It only affects the scrolling layout that init() uses for more than six
     * items, and the height is read once per call, so a rotation needs another call to resize it.
     */
    public void resetAllGroupHeight(Context context) {
        ViewGroup.LayoutParams all_group_layout_lp = all_group_scroll
                .getLayoutParams();
        all_group_layout_lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (WindowUtils.isLandscape(context)) {
            all_group_layout_lp.height = context.getResources().getDimensionPixelSize(R.dimen.mx_circle_pop_center_horizontal);
        } else {
            all_group_layout_lp.height = context.getResources().getDimensionPixelSize(R.dimen.mx_circle_pop_center_vertical);
        }
        all_group_scroll.setLayoutParams(all_group_layout_lp);
    }

    public void setswitchPopHandler(Handler handler) {
        this.switchPopHandler = handler;
    }

    /**
     * Returns at once if category_id is already marked; otherwise restores the previously marked
     * row to a white background and down arrow. For -1 it whitens every category row without
     * changing selectedCategoryID; for any other id it records that id and styles its row, which
     * must be present in catagoryMap.
     */
    private void refreshPopLayout(int category_id) {
        if (selectedCategoryID == category_id) {
            return;
        }
        if (selectedCategoryID != -1) {
            View old_catagoy_view = catagoryMap.get(selectedCategoryID);
            old_catagoy_view.setBackgroundColor(mContext.getResources().getColor(R.color.mx_white));
            TextView catagory_name_text_view = (TextView) old_catagoy_view.findViewById(R.id.groups_category_name);
            catagory_name_text_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_mm_submenu_down, 0);
        }
        if (category_id == -1) {
            for (View catagegory_view : catagoryMap.values()) {
                catagegory_view.setBackgroundColor(mContext.getResources().getColor(R.color.mx_white));
            }
        } else {
            selectedCategoryID = category_id;
            View view = catagoryMap.get(selectedCategoryID);
            TextView catagory_name_text_view = (TextView) view.findViewById(R.id.groups_category_name);
            catagory_name_text_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_mm_submenu_down, 0);
        }
    }

    /**
     * Rebuilds the list from the cached current user's active identity and does nothing when there
     * is no user or identity. Either container is cleared and filled in the same order: 'all' row,
     * categories, then display groups.
     */
    public void init() {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (null != account && null != account.getCurrentIdentity()) {
            UserIdentity identity_info = account.getCurrentIdentity();
            List<UserGroupCategory> user_group_categories = identity_info.getDisplayGroupCategories();
            List<String> user_display_groups = identity_info.getDisplayGroups();
            // The threshold counts joined groups plus display categories, not the display groups
            // actually listed. For example, 4 joined groups and 2 categories give 6 and use the
            // plain layout, while 5 and 2 give 7 and switch to the scroll view.
            int all_display_group_count = identity_info.getJoined_groups().size();
            if (null != user_group_categories && !user_group_categories.isEmpty()) {
                all_display_group_count += user_group_categories.size();
            }
            int selectCategoryID;
            if (all_display_group_count <= 6) {
                all_group_scroll.setVisibility(View.GONE);
                all_groups_layout.setVisibility(View.VISIBLE);
                all_groups_layout.removeAllViews();
                createAllMyAttention();
                all_groups_layout.addView(all_my_attention);
                selectCategoryID = addCategorys(user_group_categories, all_groups_layout);
                addDisplayGroups(user_display_groups, all_groups_layout);
            } else {
                all_group_scroll.setVisibility(View.VISIBLE);
                all_groups_layout.setVisibility(View.GONE);
                all_group_scroll_layout.removeAllViews();
                createAllMyAttention();
                all_group_scroll_layout.addView(all_my_attention);
                selectCategoryID = addCategorys(user_group_categories, all_group_scroll_layout);
                addDisplayGroups(user_display_groups, all_group_scroll_layout);
            }
            // With no joined groups and no categories the 'all' row stands alone, so its divider
            // is hidden.
            if (all_display_group_count == 0) {
                all_my_attention.findViewById(R.id.group_divider).setVisibility(View.GONE);
            }

            // Marks the first category that has groups; selectCategoryID is -1 when none does, and
            // refreshPopLayout then returns early if nothing was marked before either.
            if (!catagoryMap.isEmpty()) {
                refreshPopLayout(selectCategoryID);
            }

        }
    }

    /**
     * Posts what 1 with selectedGroup as obj; callers assign selectedGroup first, and the handler
     * must already be set.
     */
    private void sendGroupSelectResult() {
        // what = 1: a single group was picked
        Message msg = switchPopHandler.obtainMessage(1, selectedGroup);
        switchPopHandler.sendMessage(msg);

    }

    /**
     * Shows the popup below anchor with whatever rows the last init() built.
     */
    public void show(View anchor) {
        this.showAsDropDown(anchor);

    }

    /**
     * A new row is inflated on every init() call, reusing the group-item layout with the member
     * icon hidden.
     */
    private void createAllMyAttention() {
        all_my_attention = (LinearLayout) mInflater.inflate(R.layout.mx_pop_work_circle_group_item, null);
        all_my_attention.findViewById(R.id.member_icon).setVisibility(View.GONE);
        TextView textView = (TextView) all_my_attention.findViewById(R.id.name);
        textView.setText(R.string.mx_work_circle_group_all);
        // Clears both selections and posts what 0; the popup is not dismissed here.
        all_my_attention.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategoryID = -1;
                selectedGroup = null;
                refreshPopLayout(-1);
                // what = 0: show all groups
                switchPopHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Adds one row per category to groups_layout and registers it in catagoryMap, including
     * categories with no group ids, which get no arrow and no nested rows. Returns the id of the
     * first category with a non-empty id list, or -1 when the list is null or empty or no category
     * has groups.
     */
    private int addCategorys(List<UserGroupCategory> categories,
            LinearLayout groups_layout) {
        if (null != categories && !categories.isEmpty()) {
            int selectCategoryID = -1;
            for (int i = 0; i < categories.size(); i++) {
                final UserGroupCategory category = categories.get(i);
                View categoryView = mInflater.inflate(R.layout.mx_pop_work_circle_category_item, null);
                catagoryMap.put(category.getId(), categoryView);
                TextView catagory_name_text_view = (TextView) categoryView.findViewById(R.id.groups_category_name);
                catagory_name_text_view.setText(category.getName());
                List<String> group_ids = category.getGroups();
                if (null != group_ids && !group_ids.isEmpty()) {
                    catagory_name_text_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_mm_submenu_down, 0);
                    if (-1 == selectCategoryID) {
                        selectCategoryID = category.getId();
                    }
                    LinearLayout catagory_groups_layout = (LinearLayout) categoryView.findViewById(R.id.catagory_groups_layout);
                    catagory_groups_layout.removeAllViews();
                    for (int j = 0; j < group_ids.size(); j++) {
                        // Ids missing from cachedGroups are skipped without a row.
                        final GroupPO group = cachedGroups.get(group_ids.get(j));
                        if (null != group) {
                            View group_info = mInflater.inflate(R.layout.mx_pop_work_circle_category_group_item, null);
                            final boolean isPublic = group.isPublic_group();
                            TextView name = (TextView) group_info.findViewById(R.id.name);
                            name.setText(group.getName());
                            // Picking a group inside a category leaves selectedCategoryID
                            // unchanged, unlike a top-level group.
                            group_info.setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedGroup = group;
                                    sendGroupSelectResult();

                                }
                            });

                            ImageView member_icon = (ImageView) group_info.findViewById(R.id.member_icon);
                            // Main groups get no member button. Other groups open the member list
                            // with id, name and public flag under request code 10002, so the host
                            // activity receives the result, and then the popup dismisses.
                            if (!group.isMain()) {
                                member_icon.setOnClickListener(new android.view.View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mContext, GroupMembersActivity.class);
                                        intent.putExtra("group_id", group.getId());
                                        intent.putExtra("group_name", group.getName());
                                        intent.putExtra("is_public", isPublic);
                                        mContext.startActivityForResult(intent, 10002);
                                        dismiss();
                                    }
                                });
                            } else {
                                member_icon.setVisibility(View.GONE);
                            }

                            // Hides the divider under the row for the category's final id.
                            if (j == group_ids.size() - 1) {
                                group_info.findViewById(R.id.group_divider).setVisibility(View.GONE);
                            }
                            catagory_groups_layout.addView(group_info);
                        }
                    }
                }

                groups_layout.addView(categoryView);
            }
            return selectCategoryID;
        }
        return -1;
    }

    /**
     * Resolves display group ids through cachedGroups, dropping unknown ids, sorts the resulting
     * groups and appends one row each. Null or empty input adds nothing.
     */
    private void addDisplayGroups(List<String> user_display_groups, LinearLayout groups_layout) {
        if (null != user_display_groups && !user_display_groups.isEmpty()) {
            List<GroupPO> user_display_group_pos = new ArrayList<GroupPO>();
            for (int j = 0; j < user_display_groups.size(); j++) {
                GroupPO group = cachedGroups.get(user_display_groups.get(j));
                if (null != group) {
                    user_display_group_pos.add(group);
                }
            }
            if (!user_display_group_pos.isEmpty()) {
                // Order comes from GroupPO's own compareTo, since no comparator is passed.
                Collections.sort(user_display_group_pos);
                for (int i = 0; i < user_display_group_pos.size(); i++) {
                    final GroupPO group = user_display_group_pos.get(i);
                    final boolean isPublic = group.isPublic_group();
                    View group_info = mInflater.inflate(R.layout.mx_pop_work_circle_group_item, null);
                    TextView name = (TextView) group_info.findViewById(R.id.name);
                    name.setText(group.getName());
                    // Tapping a top-level group clears the category selection before posting what
                    // 1.
                    group_info.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedCategoryID = -1;
                            selectedGroup = group;
                            sendGroupSelectResult();

                        }
                    });

                    ImageView member_icon = (ImageView) group_info.findViewById(R.id.member_icon);
                    if (!group.isMain()) {
                        member_icon.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, GroupMembersActivity.class);
                                intent.putExtra("group_id", group.getId());
                                intent.putExtra("group_name", group.getName());
                                intent.putExtra("is_public", isPublic);
                                mContext.startActivityForResult(intent, 10002);
                                dismiss();
                            }
                        });
                    } else {
                        member_icon.setVisibility(View.GONE);
                    }
                    // The index is within the resolved list, so the divider is hidden on the last
                    // row actually added.
                    if (i == user_display_group_pos.size() - 1) {
                        group_info.findViewById(R.id.group_divider).setVisibility(View.GONE);
                    }
                    groups_layout.addView(group_info);
                }
            }
        }
    }

    public void handleGroupOptionBtn(boolean enable) {
        circle_option_layout.setVisibility((enable) ? View.VISIBLE : View.GONE);
    }

    /**
     * The create button and its divider are toggled together.
     */
    public void handleCreateCicleBtn(boolean enable) {
        new_workcircle_btn.setVisibility(enable ? View.VISIBLE : View.GONE);
        view_divider.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
