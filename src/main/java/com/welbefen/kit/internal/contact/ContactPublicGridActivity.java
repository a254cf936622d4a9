/*
 * Shows the service accounts of one category in a grid, with add, search and edit controls in the
 * title bar. showOCUByCategoryId starts it with the category ID in the intent. onCreate lets
 * initView set the layout and read that ID, then turns on the grid's change monitor, passes the
 * category and loads data. The grid reports edit mode through OnEditListener, which swaps the add
 * button for the finish button and back; the finish button and onPause both end edit mode.
 * onDestroy turns the change monitor off again, pairing with onCreate.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.search.CommonSearchActivity;
import com.welbefen.kit.internal.common.search.core.CommonSearchEngine;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.ui.contacts.ContactOcuView;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;

/**
 * 公众账号Grid界面(联系人)
 */
@SuppressLint({ "UseSparseArrays", "UseSparseArrays", "UseSparseArrays" })
public class ContactPublicGridActivity extends BaseActivity {

    // Extra key for the category ID; it is read back with -1 as the default.
    public static String         OCU_CATEGORY_ID = "ocu_category_id";
    private ContactOcuView       ocuView         = null;

    private ImageButton          leftbutton      = null;

    private ImageButton          rightbutton     = null;

    private ImageButton          searchBtn       = null;

    private Button               finishButton    = null;

    private TextView             system_titleName= null;

    // Filled in initView from the intent; -1 when the extra is missing.
    private int                  categoryId;

    /**
     * 显示指定分类下的服务号
     */
    public static void showOCUByCategoryId(Context context, int categoryId) {
    	
        Intent intent = new Intent(context, ContactPublicGridActivity.class);
        // The category travels as an int extra under OCU_CATEGORY_ID, which initView reads back.
        intent.putExtra(OCU_CATEGORY_ID, categoryId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	
        super.onCreate(savedInstanceState);
        // initView has to come first: it sets the content view, finds ocuView and reads
        // categoryId, all of which the next lines use.
        initView();
        // Enabled here and disabled in onDestroy, so the monitor lives as long as the activity.
        ocuView.enableOcuChangeMonitor();
        ocuView.setCategoryId(categoryId);
        ocuView.loadData(true);
    }

    @Override
    protected void onDestroy() {
    	
        // Runs before super.onDestroy so the monitor is turned off while the view is still in
        // place.
        ocuView.disableOcuChangeMonitor();
        super.onDestroy();
    }

    private void initView() {
    	
        // Set here rather than in onCreate, so every findViewById below sees this layout.
        this.setContentView(R.layout.mx_public_grid);
        leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
        leftbutton.setVisibility(View.VISIBLE);
        leftbutton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightbutton = (ImageButton) findViewById(R.id.right_btn_new_public_account);
        finishButton = (Button) findViewById(R.id.finish_edit_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Leaves edit mode; swapping the buttons back is left to the OnEditListener set
                // below.
                ocuView.endEdit();
            }
        });

        rightbutton.setVisibility(View.VISIBLE);

        categoryId = getIntent().getIntExtra(OCU_CATEGORY_ID, -1);

        rightbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes this activity and the current category to the contact manager, which
                // handles adding a service account.
                MXUIEngine.getInstance().getContactManager().addOcu(ContactPublicGridActivity.this, categoryId);
            }
        });

        searchBtn = (ImageButton) findViewById(R.id.mx_search_btn);
        // Hidden unless the "mx_ocu_search_show" config flag is true.
        if (ResourceUtil.getConfBoolean(this, "mx_ocu_search_show", false)) {
            searchBtn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
            // dip2px turns 50 dp into pixels for the current screen density, so the right margin
            // is 50 dp on any screen.
            layoutParams.rightMargin = WindowUtils.dip2px(this, 50.0F);
            searchBtn.setLayoutParams(layoutParams);
        } else {
            searchBtn.setVisibility(View.GONE);
        }

        system_titleName = (TextView) this.findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_service_contact);

        ocuView = (ContactOcuView) findViewById(R.id.ocu_grid_view);
        ocuView.setEditListener(new ContactOcuView.OnEditListener() {

            @Override
            public void onStartEdit() {
                // Edit mode shows the finish button in place of the add button; onEndEdit reverses
                // the swap.
                rightbutton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndEdit() {
                rightbutton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactPublicGridActivity.this, CommonSearchActivity.class);
                ArrayList<String> mSearchType = new ArrayList<String>();
                // The search covers both subscribed and unsubscribed service accounts.
                mSearchType.add(CommonSearchEngine.SEARCH_SUBSCRIBED_OCU);
                mSearchType.add(CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU);
                intent.putStringArrayListExtra("search_types", mSearchType);
                // Set on the shared search engine singleton before launching, so it applies to the
                // search screen opened next and stays set afterwards.
                CommonSearchEngine.getInstance().setShowResultNum(5);
                intent.putExtra("tip_content",
                                getResources().getString(R.string.mx_common_search_ocu_tip_content_text));
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onPause() {
        // Leaves edit mode whenever the activity goes to the background, so the grid comes back in
        // normal mode.
        ocuView.endEdit();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back just finishes; no result is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
