/*
 * Shows a submenu view in a popup placed directly above an anchor view. The view passed to setMenu
 * goes into a wrap-content LinearLayout that is the popup's content. showAsPullUp then looks up
 * the ListView with id conversation_footer_submenu_lv inside it and asks that list's adapter for
 * its total height to place the popup. So setMenu must add a view holding that list before
 * showAsPullUp is called.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.im.adapter.ConversationMessageSubMenuAdapter;

public class OcuMenuPopWindow extends PopupWindow {
    private LinearLayout subMenuContainer;

    public OcuMenuPopWindow(Context context) {
        super(context);
        subMenuContainer = new LinearLayout(context);
        subMenuContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(subMenuContainer);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Together with the background drawable set below, this lets a touch outside the popup
        // dismiss it.
        setOutsideTouchable(true);
        setTouchable(true);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mx_white));
    }

    /**
     * 显示在视图控件上方
     *
     * @param view
     * @param index
     */
    public void showAsPullUp(View view, int index) {
        int[] positions = new int[2];
        view.getLocationOnScreen(positions);
        ListView lv = (ListView) subMenuContainer.findViewById(R.id.conversation_footer_submenu_lv);
        ConversationMessageSubMenuAdapter adapter = (ConversationMessageSubMenuAdapter) lv.getAdapter();
        // When the adapter reports the index as its last item, the popup shifts 3 px to the left.
        int xOffset = adapter.isLastItem(index) ? -3 : 0;
        // Places the popup's top at the anchor's top minus the list height minus 2 px, so the
        // popup ends just above the anchor. For example, an anchor at y=1000 with a 300 px list
        // gives y=698.
        super.showAtLocation(view, Gravity.NO_GRAVITY, positions[0] + xOffset, positions[1] - adapter.getTotalHeightofListView() - 2);
    }

    /**
     * 设置子菜单视图
     *
     * @param menuView
     */
    public void setMenu(View menuView) {
        subMenuContainer.addView(menuView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A spec of 0 is UNSPECIFIED, so the container measures to its content's natural size.
        subMenuContainer.measure(0, 0);
    }

    public void setSubMenuWidth(int width) {
        setWidth(width);
    }
}
