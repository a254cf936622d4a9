/*
 * The browsing form of the contact view. It relies on the base class for the list, the stack of
 * levels (the top entry is on screen) and the index map from letter to list position. Row clicks
 * are dispatched by contact type: people open their card, departments and company entries load a
 * new level through prepareNewData, and the other entries start activities or call a custom
 * listener. Loading a level hides the letter index. showIndexBar rebuilds the letter index from
 * the map and turns touches on it into list jumps.
 */
package com.welbefen.kit.internal.contact.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactOptionDeptGroup;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.contact.VipContactActivity;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The address book for browsing (mode 100): a person opens their card, a department opens its
 * members, the entries on top open group chats, service accounts, close contacts, the company
 * or the user's own department. At the root the list has a letter index at its side.
 */
public class NormalContactView extends BaseContactView {

    /**
     * Runs on the main looper and only delays hiding the large letter; clearing its queue cancels
     * a pending hide.
     */
    private final Handler handler;

    public NormalContactView(Context context) {
        super(context);
        handler = new Handler(context.getMainLooper());
    }

    public NormalContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(context.getMainLooper());
    }

    public NormalContactView(Context context, EditText searchEdit) {
        super(context, searchEdit);
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public void initView() {
        super.initView();
        // Browsing selects nothing, so the selected-items strip is hidden.
        selectedParent.setVisibility(GONE);
        contactLitView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows come before the data, so the click position is shifted by their
                // count; clicks on headers or footers fall outside the list and are ignored.
                position -= contactLitView.getHeaderViewsCount();
                List<IContact> list = contactStack.peek().getList();
                if (position < 0 || position >= list.size()) {
                    return;
                }
                onContactClick(list.get(position));
            }
        });
    }

    private void onContactClick(IContact contact) {
        switch (contact.getContactType()) {
            case PEOPLE:
                WBSysUtils.viewPersonInfo(mContext, ((ContactPeople) contact).getPerson_id());
                break;
            case DEPARTMENT:
                ContactDepartment dept = (ContactDepartment) contact;
                hideIndexBar();
                prepareNewData(dept.getDept_id(), dept.getFull_name());
                // Department ids 0 and -1 load without the title line; any other id shows the
                // department's full name above the list.
                if (dept.getDept_id() != -1 && dept.getDept_id() != 0) {
                    deptTitle.setVisibility(VISIBLE);
                    deptTitle.setText(dept.getFull_name());
                }
                break;
            case OPTION_COMPANY:
                // A custom activity class may be configured for the company entry; when one is
                // started, the built-in company level at id 0 is not loaded.
                String activityClazz = ResourceUtil.getConfString(mContext, "mx_contact_activity_custom");
                if (!isStartCustomActivity(mContext, activityClazz)) {
                    hideIndexBar();
                    prepareNewData(0);
                }
                break;
            case OPTION_MINE_DEPT:
                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                // Without a current identity the click does nothing.
                if (account != null && account.getCurrentIdentity() != null) {
                    hideIndexBar();
                    prepareNewData(account.getCurrentIdentity().getDept_id());
                }
                break;
            case OPTION_DEPT_GROUP:
                hideIndexBar();
                requestCustomTypeDeptData(-99, -1, ((ContactOptionDeptGroup) contact).getCustomKey());
                break;
            case OPTION_MULTICHAT:
                mContext.startActivity(new Intent(mContext, GroupContactActivity.class));
                break;
            case OPTION_SERVICE:
                mContext.startActivity(new Intent(mContext, ContactPublicGridActivity.class));
                break;
            case OPTION_VIP:
                mContext.startActivity(new Intent(mContext, VipContactActivity.class));
                break;
            case OPTION_CUSTOM:
                ContactManager.CustomOptionClickListener listener =
                        MXUIEngine.getInstance().getContactManager().getCustomOptionClickListener();
                // When no custom listener is registered, the click is ignored.
                if (listener != null) {
                    listener.onClick(mContext, ((ContactOption) contact).getCustomKey());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the letter index of the current list: a touch on a letter brings the first person
     * of that letter to the top and shows the letter large for a moment.
     */
    public void showIndexBar() {
        if (indexBar == null || indexContainer == null) {
            return;
        }
        final List<String> letters = new ArrayList<String>();
        // Null keys in the map are skipped so that no index entry is empty.
        for (String letter : indexSelector.keySet()) {
            if (letter != null) {
                letters.add(letter);
            }
        }
        // An empty index is hidden rather than shown blank.
        if (letters.isEmpty()) {
            hideIndexBar();
            return;
        }
        // "#" always sorts last, and the other letters sort as strings: {"#", "B", "A"} becomes A,
        // B, #.
        Collections.sort(letters, (a, b) -> "#".equals(a) ? 1 : "#".equals(b) ? -1 : a.compareTo(b));
        // The index is rebuilt from scratch each time, so letters from an earlier level do not
        // remain.
        indexContainer.removeAllViews();
        for (String letter : letters) {
            TextView text = new TextView(mContext);
            text.setText(letter);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(11);
            // Each letter gets zero height and weight 1, so all letters share the bar's height
            // equally.
            indexContainer.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        indexContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = v.getHeight();
                // Before layout the height is 0, which would divide by zero, so the touch is left
                // unhandled.
                if (height <= 0) {
                    return false;
                }
                // With height 260 and 26 letters, y = 105 gives 10.5, truncated to 10, the
                // eleventh letter. The clamp keeps touches dragged above or below the bar on the
                // first or last letter.
                int index = (int) (event.getY() * letters.size() / height);
                index = Math.max(0, Math.min(letters.size() - 1, index));
                String letter = letters.get(index);
                Integer position = indexSelector.get(letter);
                // A letter with no position in the map still shows large but does not move the
                // list.
                if (position != null) {
                    // Positions in the map count data rows only, so the header count is added back
                    // before scrolling.
                    contactLitView.setSelection(position + contactLitView.getHeaderViewsCount());
                }
                if (show_head_toast_text != null) {
                    show_head_toast_text.setText(letter);
                    show_head_toast_text.setVisibility(VISIBLE);
                    // Every touch event cancels any pending hide, so the letter stays while the
                    // finger moves; the hide is scheduled 500 ms after the finger lifts or the
                    // touch is cancelled.
                    handler.removeCallbacksAndMessages(null);
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                show_head_toast_text.setVisibility(GONE);
                            }
                        }, 500);
                    }
                }
                // Returning true for every event keeps the move and up events coming to this
                // listener.
                return true;
            }
        });
        indexBar.setVisibility(VISIBLE);
    }

    /**
     * Only hides the bar; its letters and touch listener stay until the next showIndexBar call.
     */
    private void hideIndexBar() {
        if (indexBar != null) {
            indexBar.setVisibility(GONE);
        }
    }
}
