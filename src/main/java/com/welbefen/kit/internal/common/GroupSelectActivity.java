/*
 * Lists the groups the current user has joined and may post to, and returns the chosen group.
 * constructGroups builds the list from cached data and picks the group that starts out selected. A
 * tap on a row, the title back button and the hardware back key all go through whenFinish.
 * whenFinish returns RESULT_OK with the group extra, even when no group is chosen.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.GroupSelectAdapter;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupSelectActivity extends BaseActivity {
    ImageButton leftButton;
    TextView titeName;
    ListView list;
    Button rightButton;

    GroupSelectAdapter adapter;

    List<GroupPO> groups = new ArrayList<GroupPO>();

    GroupPO group;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does not cancel: it returns the current choice through whenFinish and then reports
        // the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            whenFinish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    void whenFinish() {
        Intent data = new Intent();
        data.putExtra("group", group);
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_group_select);

        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        leftButton.setVisibility(View.VISIBLE);
        titeName = (TextView) findViewById(R.id.title_name);
        titeName.setText(R.string.mx_sendto);

        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                whenFinish();
            }
        });

        list = (ListView) findViewById(R.id.list);
        int groupId = constructGroups();
        adapter = new GroupSelectAdapter(this, groups, groupId);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // A tap marks the row, records the group and closes at once, so only one group can
                // be chosen.
                GroupPO g = groups.get(arg2);
                int gId = g.getId();
                adapter.setChecked(gId);
                group = g;
                adapter.notifyDataSetChanged();
                whenFinish();
            }
        });
    }

    /**
     * A group is listed if it is not post-limited, or if the user's id string is in its poster
     * list. The groupId extra selects a joined group even if that group is filtered out. Without
     * the extra, the first listed group is used; for example, eligible [12, 30] returns 12, and
     * the adapter uses the returned id for its check mark.
     */
    private int constructGroups() {
        Intent intent = getIntent();
        int id = intent.getIntExtra("groupId", -1);

        List<String> joined = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getJoined_groups();

        HashMap<String, GroupPO> cache = MXCacheManager.getInstance().cachedGroups();

        for (String s : joined) {
            GroupPO g = cache.get(s);
            if (!g.isLimit_post()) {
                groups.add(g);
            } else {
                String uid = Integer.toString(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
                if (g.getCan_post_user_ids().contains(uid)) {
                    groups.add(g);
                }
            }

            if (id != -1 && id == Integer.parseInt(s)) {
                group = g;
            }
        }

        if (id == -1 && groups.size() > 0) {
            id = groups.get(0).getId();
            group = groups.get(0);
        }

        return id;
    }

}
