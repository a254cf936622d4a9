/*
 * Shows one footer menu entry with its name. For menu type 0, it also owns a popup that lists the
 * submenus. The constructor inflates the entry; only type 0 builds the popup, its ListView and the
 * adapter. showSubMenu sets the popup to this view's width and pulls it up above the entry.
 * hideSubMenu dismisses it, and setOnSubMenuClickListener hooks item clicks. For any other type,
 * ocuMenuPop and subMenuList stay null, so those three calls do nothing.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.im.adapter.ConversationMessageSubMenuAdapter;

public class OcuMenuView extends FrameLayout {

    private ConversationOcuMenu menu;
    private Context context;
    private OcuMenuPopWindow ocuMenuPop;
    private ListView subMenuList;
    /**
     * Position of this entry; the popup uses it to decide whether to shift left as the last item.
     */
    private int index;

    public OcuMenuView(Context context, ConversationOcuMenu menu, int index) {
        super(context);
        this.menu = menu;
        this.context = context;
        this.index = index;
        initView();
    }

    private void initView() {
        FrameLayout view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_custom_menu_item, null);
        TextView menuTextView = (TextView) view.findViewById(R.id.conversation_footer_menu_text);
        // Entries without submenus hide the icon; INVISIBLE keeps its space so text stays aligned.
        if (menu.getMenu_type() != 0){
            ImageView menuIcon = (ImageView) view.findViewById(R.id.tab_text_btn_textmenuicon);
            menuIcon.setVisibility(View.INVISIBLE);
        }
        menuTextView.setText(menu.getName());
        this.addView(view);

        //子菜单
        if (menu.getMenu_type() == 0) {
            initSubmenuList();
        }
    }

    private void initSubmenuList() {
        this.ocuMenuPop = new OcuMenuPopWindow(this.context);

        RelativeLayout submenuView = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.mx_conversation_message_footer_custom_submenu, null);
        this.subMenuList = (ListView) submenuView.findViewById(R.id.conversation_footer_submenu_lv);
        subMenuList.setAdapter(new ConversationMessageSubMenuAdapter(this.context, this.menu.getSubMenus(), subMenuList));
        // The inflated layout holds the ListView that OcuMenuPopWindow.showAsPullUp later looks up
        // by id.
        this.ocuMenuPop.setMenu(submenuView);
    }

    /**
     * 显示子菜单
     */
    public void showSubMenu() {
        if (this.ocuMenuPop != null) {
            // getWidth is 0 until this view is laid out, so call this only after layout.
            this.ocuMenuPop.setSubMenuWidth(getWidth());
            this.ocuMenuPop.showAsPullUp(this, index);
        }
    }

    public void setOnSubMenuClickListener(AdapterView.OnItemClickListener subMenuClickListener) {
        // For entries without submenus, the listener is silently dropped.
        if (this.subMenuList != null) {
            this.subMenuList.setOnItemClickListener(subMenuClickListener);
        }
    }

    public void hideSubMenu() {
        if (this.ocuMenuPop != null) {
            this.ocuMenuPop.dismiss();
        }
    }

}
