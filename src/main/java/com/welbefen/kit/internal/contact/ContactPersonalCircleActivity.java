/*
 * Shows one contact's personal message list under a fixed title. onCreate reads the person ID from
 * the intent first. It then builds a DetailMessageScreen for that ID with the user message list
 * query type, hands it this layout's progress bar and no-data view, and adds it to the root
 * layout.
 */
package com.welbefen.kit.internal.contact;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;

public class ContactPersonalCircleActivity extends BaseActivity {

    private LinearLayout     root;
    private ImageButton      titleLeftButton;
    private TextView         titleName;
    /** 联系人ID */
    private int              personID   = -999;
    private ProgressBar      firstloading;
    private LinearLayout     nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_contact_personal_circle);
        // Must run before initView, which passes personID to the message screen.
        initIntentData();
        initView();
    }

    private void initIntentData() {

        // -999 when the caller sent no "person_id" extra; the value is passed on unchanged.
        personID = getIntent().getIntExtra("person_id", -999);
    }

    private void initView() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.FILL_PARENT);
        titleName = (TextView) findViewById(R.id.title_name);
        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only closes the page; no result is set.
                finish();
            }
        });

        titleName.setText(R.string.mx_personal_circle);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        root = (LinearLayout) findViewById(R.id.root);
        // The screen receives the loading and empty views from this layout rather than creating
        // its own.
        DetailMessageScreen detailMessageScreen = new DetailMessageScreen(this, firstloading, nodata);
        detailMessageScreen.init(personID, MessageQueryType.MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST);
        // Added with fill-parent size in both directions so the list takes the whole root area.
        root.addView(detailMessageScreen, params);
    }

}
