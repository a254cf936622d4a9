/*
 * Shows a list of groups with two tabs, all groups and joined groups, switched through
 * TabSwitcher. groupsData is the adapter's list, and load refills it from one of two caches.
 * joinedGroups is built in onCreate from the cached user's joined IDs; allGroups is fetched from
 * WBGroupService and reused until it is cleared. The adapter sends join, leave and refresh events
 * to GroupOperationHandler, which updates the caches and redraws the list.
 */
package com.welbefen.kit.internal.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.GroupAdapter;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.view.TabSwitcher;
import com.welbefen.kit.internal.core.service.WBGroupService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupActivity extends BaseActivity {
    private ImageButton leftButton;
    private TextView titeName;
    private TabSwitcher switcher;
    private ListView list;
    private GroupAdapter adapter;
    private ProgressBar firstloading;
    /**
     * Selected tab; its ordinal matches the switcher position, and ALL_GROUP is the one shown
     * first.
     */
    private GroupListType groupListType = GroupListType.ALL_GROUP;
    private List<GroupPO> groupsData = new ArrayList<GroupPO>();
    private WBGroupService service;

    public enum GroupListType {
        ALL_GROUP, JOINED_GROUP
    }

    /**
     * Caches behind the two tabs; when allGroups is empty, load fetches from the service again.
     */
    private List<GroupPO> joinedGroups = new ArrayList<GroupPO>();
    private List<GroupPO> allGroups = new ArrayList<GroupPO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_group);
        service = new WBGroupService();
        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        titeName = (TextView) findViewById(R.id.title_name);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titeName.setText(R.string.mx_group_list);
        switcher = (TabSwitcher) findViewById(R.id.group_list_switcher);
        switcher.setOnItemClickLisener(onItemClickLisener);
        list = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        groupOperationHandler = new GroupOperationHandler();
        // The adapter receives groupOperationHandler so it can send the messages handled in
        // GroupOperationHandler.
        adapter = new GroupAdapter(this, groupsData);
        adapter.setHandler(groupOperationHandler);
        list.setAdapter(adapter);
        // load runs before joinedGroups is filled; the initial tab is ALL_GROUP, which reads only
        // allGroups, so the joined list is ready before that tab can be picked.
        load();
        if (joinedGroups.isEmpty()) {
            joinedGroups.addAll(constructGroups());
        }

    }

    /**
     * Shows the progress bar, empties groupsData and tells the adapter the type, then fills the
     * list from the selected cache. The joined tab is always served locally; the all tab is served
     * locally when cached and otherwise through an asynchronous service call.
     */
    public void load() {
        firstloading.setVisibility(View.VISIBLE);
        groupsData.clear();
        adapter.setType(groupListType);
        switch (groupListType) {
            case JOINED_GROUP:

                groupsData.addAll(joinedGroups);
                adapter.notifyDataSetChanged();
                firstloading.setVisibility(View.GONE);
                break;
            case ALL_GROUP:
                if (!allGroups.isEmpty()) {
                    groupsData.addAll(allGroups);
                    adapter.notifyDataSetChanged();
                    firstloading.setVisibility(View.GONE);
                } else {
                    service.getAllGroups(new WBViewCallBack(this) {

                        @Override
                        public void success(Object result) {
                            ArrayList<GroupPO> _groups = (ArrayList) result;
                            // Success replaces the cached list and refills groupsData only while
                            // the all-groups tab is still shown.
                            allGroups.clear();
                            allGroups.addAll(_groups);
                            if (groupListType == GroupListType.ALL_GROUP) {
                                groupsData.clear();
                                groupsData.addAll(allGroups);
                                adapter.notifyDataSetChanged();
                            }
                            firstloading.setVisibility(View.GONE);
                        }

                        // On failure only the progress bar is hidden; groupsData stays empty
                        // because load already cleared it.
                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                            firstloading.setVisibility(View.GONE);
                        }
                    });
                }

                break;
        }
    }

    /**
     * Maps the current identity's joined group IDs to cached GroupPO objects. An ID missing from
     * the cache is skipped.
     */
    private List<GroupPO> constructGroups() {
        List<GroupPO> joined = new ArrayList<GroupPO>();
        List<String> ids =
                MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getJoined_groups();
        HashMap<String, GroupPO> groups = MXCacheManager.getInstance().cachedGroups();
        for (String id : ids) {
            GroupPO group = groups.get(id);
            if (group != null) {
                joined.add(group);
            }
        }
        return joined;
    }

    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {

        @Override
        public void onItemClickLisener(View view, int position) {
            // Position indexes GroupListType.values(): 0 is ALL_GROUP and 1 is JOINED_GROUP; any
            // other position throws ArrayIndexOutOfBoundsException.
            GroupListType type = GroupListType.values()[position];
            groupListType = type;
            load();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switcher.setLineWidth();
        switcher.doAnimation();
        switcher.invalidate();

    }

    private Handler groupOperationHandler = null;

    class GroupOperationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                // A joined group is appended to joinedGroups only; groupsData is untouched, so the
                // current list just redraws and the joined tab shows the group after its next
                // load.
                case 1:
                    GroupPO newGroup = (GroupPO) msg.obj;
                    joinedGroups.add(newGroup);
                    adapter.notifyDataSetChanged();
                    break;
                // Removes the first joined group whose getId matches, then clears allGroups so
                // that load fetches a fresh list from the service when the all tab is selected.
                case 2:
                    GroupPO leftGroup = (GroupPO) msg.obj;
                    int size = joinedGroups.size();
                    if (size >= 1) {
                        for (int i = 0; i < size; i++) {
                            GroupPO groupPO = joinedGroups.get(i);
                            if (groupPO.getId() == leftGroup.getId()) {
                                joinedGroups.remove(i);
                                break;
                            }
                        }
                    }
                    if (allGroups != null) {
                        allGroups.clear();
                    }
                    load();
                    break;
                // Removes msg.obj from joinedGroups by equals, empties the all-groups cache and
                // puts the joined list straight into groupsData without changing groupListType.
                case 3:
                    allGroups.clear();
                    joinedGroups.remove((GroupPO) msg.obj);
                    groupsData.clear();
                    groupsData.addAll(joinedGroups);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
