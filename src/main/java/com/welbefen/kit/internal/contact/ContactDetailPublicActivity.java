/*
 * Shows the detail page of a public account and returns a result to the activity that started it.
 * onCreate reads the person ID, optional public account ID, organisation conversation and
 * back-to-root flag from the intent. It then asks ConversationService for the owner detail: by
 * account ID when one is given, and by person ID otherwise. Both load callbacks store the owner,
 * merge the local and server subscription state into isSubscribed and call initScreen, or swap in
 * the no-data view on failure. The title button and the back key share one exit rule: return
 * refreshConversation with RESULT_OK when a refresh is pending, else finish with the stored
 * resultCode.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

/**
 * 公众账号详情页面
 */
@SuppressLint({ "UseSparseArrays", "UseSparseArrays", "UseSparseArrays" })
public class ContactDetailPublicActivity extends BaseActivity {

    // Intent extra keys; the person ID is read as an int and the public account ID as a string.
    public static final String CONTACT_PERSON_ID = "person_id";
    public static final String PUBLIC_OCU_ID     = "public_ocu_id";

    private ContactDetailPublicAccountScreen publicAccountScreen = null;

    // -999 stands for no person ID and is what getIntExtra falls back to when the extra is absent.
    private int              personID            = -999;
    private String           publicOCUId         = null;
    private ConversationOCUOwner ocuOwner            = null;

    /**是否已经关注 */
    private boolean          isSubscribed        = false;

    private LinearLayout     root                = null;
    private ImageButton      titleLeftButton     = null;
    private TextView         titleName           = null;
    private ConversationService service             = null;
    private boolean          isNeedBackToRoot    = false;
    private ProgressBar      firstloading;
    private LinearLayout     nodataView;

    /** 数据是否改变，需要刷新 */
    boolean                  isNeedRefresh       = false;

    Conversation             refreshConversation = null;

    /** 调用方传入的组织会话 */
    private Conversation     mOrgConversation    = null;

    /** 当前用户的ID */
    private int              currentUserID       = -999;

    // Starts as cancelled; only startConversationMessage and sendSuccessIntent switch it to
    // RESULT_OK.
    private int              resultCode          = RESULT_CANCELED;
    // One intent is reused for the result, so extras put on it stay for later setResult calls that
    // pass it.
    private Intent           resultIntent        = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_contact_noswitch_detail);

        // 是否需要返回到根页面
        isNeedBackToRoot = this.getIntent().getBooleanExtra("conversation_back", false);
        mOrgConversation = (Conversation) this.getIntent().getSerializableExtra("setting_org_conversation");
        root = (LinearLayout) this.findViewById(R.id.contact_detail_content);
        personID = this.getIntent().getIntExtra(CONTACT_PERSON_ID, -999);
        publicOCUId = this.getIntent().getStringExtra(PUBLIC_OCU_ID);

        // Identity of the logged-in user, sent with each detail request and to the local
        // subscription check.
        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

        service = new ConversationService();

        // Must run before either load, because the loaders and their callbacks use firstloading,
        // nodataView and titleName found here.
        initView();

        // 有公众号ID时按公众号ID加载详情
        if (!TextUtils.isEmpty(publicOCUId)) {

            loadPersonDetailByPublicOcuId(publicOCUId);

        } else {

            loadPersonDetail();
        }

    }

    private void loadPersonDetailByPublicOcuId(String ocuId) {

        firstloading.setVisibility(View.VISIBLE);
        // The callback fills ocuOwner before initScreen is called, so initScreen only runs after a
        // successful load.
        service.requestOCUOwnerDetailByOcuID(ocuId, currentUserID, new WBViewCallBack(this) {

            @Override
            public void success(Object data) {

                super.success(data);
                ocuOwner = (ConversationOCUOwner) data;
                // Subscribed if either the local check for personID or the server flag says so;
                // the server flag can only turn the result to true, never back to false.
                isSubscribed = service.checkOcuSubscribed(ContactDetailPublicActivity.this, currentUserID, personID);
                /** 当前用户是否已经关注了该应用号 */
                isSubscribed = isSubscribed || ocuOwner.isFollowed_by_current();
                initScreen();
                firstloading.setVisibility(View.GONE);
            }

            @Override
            public void failure(MXError error) {

                super.failure(error);
                firstloading.setVisibility(View.GONE);
                // On failure the content area is hidden and the empty view takes its place, while
                // the title is left without a name.
                root.setVisibility(View.GONE);
                nodataView.setVisibility(View.VISIBLE);
            }
        });

    }

    private void initView() {

        titleName = (TextView) findViewById(R.id.title_name);

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);

        nodataView = (LinearLayout) findViewById(R.id.nodata);

        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                /** 获取的数据存在 */
                if (isNeedRefresh && refreshConversation != null) {
                    // Same exit rule as the back key in onKeyDown.
                    startConversationMessage(refreshConversation);
                } else {
                    finishWithAnim();
                }

            }
        });
        // Found after the click listener is set but still before any load starts, which is what
        // the loaders need.
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
    }

    private void loadPersonDetail() {
        firstloading.setVisibility(View.VISIBLE);
        service.requestOCUOwnerDetail(personID, currentUserID, new WBViewCallBack(this) {

            @Override
            public void success(Object data) {

                super.success(data);
                ocuOwner = (ConversationOCUOwner) data;
                // Same merge as the account-ID path, but the server flag read here is isFollowing
                // rather than isFollowed_by_current.
                isSubscribed = service.checkOcuSubscribed(ContactDetailPublicActivity.this, currentUserID, personID);
                /** 当前用户是否已经关注了该应用号 */
                isSubscribed = isSubscribed || ocuOwner.isFollowing();
                initScreen();
                firstloading.setVisibility(View.GONE);
            }

            @Override
            public void failure(MXError error) {

                super.failure(error);
                firstloading.setVisibility(View.GONE);
                root.setVisibility(View.GONE);
                nodataView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 初始化内容
     */
    private void initScreen() {

        // Only the success callbacks call this, so ocuOwner is non-null here.
        titleName.setText(ocuOwner.getPerson_name());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.FILL_PARENT);

        // The screen is built once with the values from the first successful load; a later call
        // reuses it without passing new subscription state.
        if (publicAccountScreen == null) {

            publicAccountScreen = new ContactDetailPublicAccountScreen(this, ocuOwner, mOrgConversation, isSubscribed,
                                                                       publicOCUId);
            publicAccountScreen.setNeedBackToRoot(isNeedBackToRoot);
        }

        // Clearing first detaches the existing screen, so addView does not fail on a child that
        // already has a parent when initScreen runs again.
        root.removeAllViews();
        root.addView(publicAccountScreen, params);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed here by returning true, so the default handling never finishes the
        // activity on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // 需要刷新且刷新的会话不为空时，带回该会话
            if (isNeedRefresh && refreshConversation != null) {
                startConversationMessage(refreshConversation);
            } else {
                finishWithAnim();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startConversationMessage(Conversation conversation) {

        resultCode = RESULT_OK;
        // The conversation goes back to the caller under "conversation_object"; it is
        // Serializable, as the getSerializableExtra read in onCreate shows.
        resultIntent.putExtra("conversation_object", conversation);
        // Sets the result together with the data intent, whereas finishWithAnim would pass only
        // the code.
        setResult(resultCode, resultIntent);
        finish();
    }

    // Closes with RESULT_OK but no data intent, since finishWithAnim sets only the code.
    public void sendSuccessIntent() {

        resultCode = RESULT_OK;
        finishWithAnim();
    }

    private void finishWithAnim() {

        // Passes only the code, so any extras on resultIntent are not delivered on this path.
        setResult(resultCode);
        finish();
    }

}
