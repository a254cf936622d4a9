/*
 * Builds the circle tab's header, hooks it into the kit's CircleManager, and passes activity
 * results on to the tab's screen. install needs the host activity. It inflates the header and
 * wires the title to the circle switcher popup and the new-post button to a dialog of post kinds.
 * It then registers the header, plus a group-change listener that keeps the title in step with the
 * chosen circle. onActivityResult passes a result on only when the manager's current activity is
 * an MXCircleActivity.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.CirclePopCenter;
import com.welbefen.kit.api.bean.MXCircleGroup;
import com.welbefen.kit.ui.circle.CircleManager;
import com.welbefen.kit.ui.circle.MXCircleActivity;

/**
 * What the host gives the kit's circle tab: its header (the current circle's name, which opens the circle
 * switcher, and the new-post button with its post kinds), and the results of the screens the tab starts, which
 * come back to the main screen as the tab's parent.
 */
public final class CircleTab {

    private CircleTab() {
    }

    static void install(final Activity host) {
        final CircleManager manager = MXUIEngine.getInstance().getCircleManager();
        View header = LayoutInflater.from(host).inflate(R.layout.client_circle_header, null);
        final TextView title = (TextView) header.findViewById(R.id.circle_header_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager may have no popup yet; a tap then does nothing.
                CirclePopCenter pop = manager.getCirclePopCenter();
                if (pop != null) {
                    pop.showAsDropDown(v);
                }
            }
        });
        header.findViewById(R.id.circle_header_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position in the dialog picks the action, and the chosen label is passed
                // along with it. Position 0 is text, 1 a poll, 2 a task, and 3 or above a setup
                // activity, so the array's order must match these branches.
                final String[] kinds = host.getResources().getStringArray(R.array.circle_new_post_items);
                new AlertDialog.Builder(host).setItems(kinds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            manager.startSendText(host, kinds[which]);
                        } else if (which == 1) {
                            manager.poll(host, kinds[which]);
                        } else if (which == 2) {
                            manager.createTask(host, kinds[which]);
                        } else {
                            manager.setupActivity(host, kinds[which]);
                        }
                    }
                }).show();
            }
        });
        manager.setHeaderView(header);
        manager.setOnGroupChangeListener(new CircleManager.OnGroupChangeListener() {
            @Override
            public void onGroupChange(MXCircleGroup group) {
                // A null group leaves the title as it was.
                if (group != null) {
                    title.setText(group.getName());
                }
            }
        });
    }

    /** A result for the circle tab's screen, handed on to it. */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // instanceof is false for null too, so a result is dropped while the tab has no screen.
        Activity circle = MXUIEngine.getInstance().getCircleManager().getActivity();
        if (circle instanceof MXCircleActivity) {
            ((MXCircleActivity) circle).fakeOnActivityResult(requestCode, resultCode, data);
        }
    }
}
