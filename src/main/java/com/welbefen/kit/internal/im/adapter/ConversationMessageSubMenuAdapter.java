/*
 * Supplies the rows of a ListView of sub-menu entries, one row per ConversationOcuMenu, each
 * showing only the entry's name in a recycled row whose single title view is cached in a holder.
 * Besides the standard adapter calls, it can tell whether a position is the final row, and it can
 * work out the pixel height the whole list needs. It finds that height by building and measuring
 * every row through getView and adding one divider between each pair of rows. The ListView handed
 * to the constructor is used only as the parent during that measuring.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;

import java.util.List;

public class ConversationMessageSubMenuAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference and never copied, so the count follows whatever the caller's list holds at
     * each call; it must not be null.
     */
    private List<ConversationOcuMenu> menus;
    private ListView listView;

    public ConversationMessageSubMenuAdapter(Context context, List<ConversationOcuMenu> menus, ListView listView) {
        mContext = context;
        this.menus = menus;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ConversationOcuMenu menu = menus.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Rows are inflated only when no recycled view is offered; the holder then saves the
            // title lookup for later reuse.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_message_footer_custom_submenu_item, null);
            viewHolder.subMenu_Title = (TextView) convertView.findViewById(R.id.conversation_footer_submenu_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.subMenu_Title.setText(menu.getName());
        if (menu.getMenu_type() == 1) {
        } else if (menu.getMenu_type() == 0) {
        }
        return convertView;
    }

    public boolean isLastItem(int position) {
        // With 4 entries only position 3 returns true.
        return getCount() == position + 1;
    }

    /**
     * 计算ListView中所有项的总高度
     */
    public int getTotalHeightofListView() {
        int totalHeight = 0;
        for (int i = 0; i < getCount(); i++) {
            // A null convertView forces a fresh row for each position, so measuring never disturbs
            // rows already on screen.
            View listItem = getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); //计算子项的宽高
            totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
        }
        int dividerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mx_ocu_sub_menu_devider_height);
        // A list of n rows has n - 1 gaps: three rows of 48 px with 1 px dividers give 144 + 2 =
        // 146; an empty list gives 0.
        totalHeight += dividerHeight * (getCount() > 0 ? getCount() - 1 : 0);
        return totalHeight;
    }

    class ViewHolder {
        TextView subMenu_Title;
    }
}
