/*
 * List adapter for the selection dialog that shows one string per row from the given list and
 * marks at most one row, the one at selectedPosition, with a visible image. Rows reuse recycled
 * views through a holder stored as the view tag.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXDialogBaseAdapter extends BaseAdapter {

    private List<String> datas;
    private Context context;
    private ViewHolder viewHolder;
    /**
     * -1 means no row is marked; only the three-argument constructor sets it.
     */
    private int selectedPosition = -1;
    /**
     * Rebuilt on every getView call, so it holds at most the selectedPosition entry.
     */
    private Map<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

    public MXDialogBaseAdapter(Context context, List<String> datas) {
        this.context = context;
        this.datas = datas;
    }

    public MXDialogBaseAdapter(Context context, List<String> datas, int selectedPosition) {
        this.context = context;
        this.datas = datas;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on each call, but the tagged one replaces it when the view is
        // recycled.
        viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_list_text_layout, null);
            viewHolder.selecte_name = (TextView) convertView.findViewById(R.id.text_item);
            viewHolder.selected_mark = (ImageView) convertView.findViewById(R.id.selected_mark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (datas != null && datas.size() != 0) {
            viewHolder.selecte_name.setText(datas.get(position));
        }
        //只显示选中的item的状态图标   选中的item id放到map中   遍历map 拿到对应的id显示隐藏状态图标
        if (!selectedMap.isEmpty()) {
            selectedMap.clear();
        }
        if (selectedPosition >= 0) {
            selectedMap.put(selectedPosition, true);
        }

        // Each row hides the mark unless its position equals selectedPosition, and the explicit
        // hide matters because a recycled row may have been the marked one. With selectedPosition
        // 2, only row 2 shows the mark.
        if (selectedMap.containsKey(position)) {
            if (selectedMap.get(position)) {
                viewHolder.selected_mark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selected_mark.setVisibility(View.GONE);
            }
        } else {
            viewHolder.selected_mark.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView selecte_name;
        ImageView selected_mark;
    }
}
