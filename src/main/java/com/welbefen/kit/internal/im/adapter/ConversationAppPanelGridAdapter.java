/*
 * Fills the chat panel grid with menu cells and turns taps into Handler messages. Each cell's
 * icon, label and tap action are chosen by the entry's resource id, and the tap is received by a
 * transparent mask view over the icon. An entry with id 0 shows a remote avatar and sends code 10
 * with the whole entry. Known built-in panel drawables send fixed empty codes, share and moment
 * cells get no action, and any other id sends code 100 with the entry's type. Taps read the
 * handler field when they happen, so setHandler may be called after the grid is bound but must
 * come before the first tap.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

/**
 * 聊天面板 自定义的GRIDVIEW 的Adapter
 */
public class ConversationAppPanelGridAdapter extends BaseAdapter {

    /**
     * Menu entries in grid order; getCount and getView index it directly, so it has to be non-null
     * before the grid asks for cells.
     */
    private List<ConversationMenuInfo> data = null;

    private Context ctx;

    /**
     * Holder of the cell currently being bound, overwritten on every getView call; only that call
     * uses it.
     */
    private ViewHolder holder;

    private boolean isMultiUser;

    /**
     * Target of every tap message; each click listener reads this field at click time rather than
     * capturing it.
     */
    private Handler handler;

    /**
     * 构造方法
     *
     * @param ctx       上下文
     * @param data      菜单列表
     * @param isMutiral 是否多人会话
     */
    public ConversationAppPanelGridAdapter(Context ctx, List<ConversationMenuInfo> data, boolean isMutiral) {
        super();
        this.ctx = ctx;
        this.data = data;
        this.isMultiUser = isMutiral;
    }

    /**
     * 设置handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {

        return data.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Binding is wrapped so that running out of memory or any other exception does not crash
        // the grid. Whatever convertView holds is returned, which is null if inflation itself
        // failed.
        try {
            // A recycled cell carries the ViewHolder set as its tag when it was first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                // Inflated with no parent, so the layout parameters on the item layout's root are
                // not applied here.
                convertView = LayoutInflater.from(ctx).inflate(R.layout.mx_app_grid_item, null);
                holder.app_grid_item_icon = (ImageView) convertView.findViewById(R.id.app_grid_item_icon);
                holder.app_grid_item_icon_mask = (ImageView) convertView.findViewById(R.id.app_grid_item_icon_mask);
                holder.app_grid_item_name = (TextView) convertView.findViewById(R.id.app_grid_item_name);
                convertView.setTag(holder);
            }
            // Clears the listener left by the cell's previous entry. Without this a recycled share
            // or moment cell, which sets no listener, would still fire the earlier entry's action.
            holder.app_grid_item_icon_mask.setOnClickListener(null);
            int resId = data.get(position).getResId();
            // Resource id 0 marks an entry without a bundled drawable: its icon comes from the
            // avatar URL and its label from the entry's name.
            if (resId == 0) {// 即时消息高级应用
                final ConversationMenuInfo ocuMenuInfo = data.get(position);
                ImageLoader.getInstance().displayImage(ocuMenuInfo.getAvatar_url(), holder.app_grid_item_icon);
                holder.app_grid_item_name.setText(ocuMenuInfo.getName());
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // obtainMessage sets what to 10 and obj to this entry, so the receiver
                        // gets the full menu item.
                        Message message = handler.obtainMessage(10, ocuMenuInfo);
                        handler.sendMessage(message);
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_expression_normal) {// 表情--实用应用-聊天面板按钮

                // Built-in entries are matched by drawable id and show fixed label strings instead
                // of the entry's name; each tap sends an empty message that carries only a what
                // code.
                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_expression_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_expression);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(11);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_image_normal) {// 图片--实用应用-聊天面板按钮

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_image_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_picture);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(12);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_topic_normal) {// 话题--实用应用-聊天面板按钮

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_topic_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_topic);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(16);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_camera_normal) {// 拍摄--实用应用-聊天面板按钮

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_camera_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_camera);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(122);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_video_normal) {// 视频--实用应用-聊天面板按钮

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_video_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_video);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(13);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_record_normal) {// 录音--实用应用-聊天面板按钮

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_record_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_record);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(133);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_file_normal) {// 文件--实用应用-聊天面板按钮

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_file_normal);
                // The label is resolved with getString here instead of passing the resource id to
                // setText; the displayed text is the same.
                holder.app_grid_item_name.setText(ctx.getString(R.string.mx_toast_file));
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(14);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_as_share) {// 转发

                // Share and moment cells set no listener, so after the reset above a tap on their
                // mask sends nothing.
                holder.app_grid_item_icon.setImageResource(R.drawable.mx_as_share);
                holder.app_grid_item_name.setText(R.string.mx_readerapp_menu_transmit);
            } else if (resId == R.drawable.mx_as_moment) {

                holder.app_grid_item_icon.setImageResource(R.drawable.mx_as_moment);
                holder.app_grid_item_name.setText(R.string.mx_readerapp_alert_share_to_timeline);
            } else if (resId == R.drawable.btn_chat_header_secret) {// 即时聊天面板-点击密聊入口
                holder.app_grid_item_icon.setImageResource(R.drawable.btn_chat_header_secret);
                holder.app_grid_item_name.setText(R.string.mx_chat_secret_chat_title);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(123);
                        }
                    }
                });
            } else if (resId == R.drawable.mx_icon_panel_speech_input_normal) { /* 语音识别 */
                holder.app_grid_item_icon.setImageResource(R.drawable.mx_icon_panel_speech_input_normal);
                holder.app_grid_item_name.setText(R.string.mx_app_panel_item_speech_input);
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            handler.sendEmptyMessage(18);
                        }
                    }
                });
            } else {
                // Any other nonzero id is treated as a plain drawable: the entry's own icon and
                // name are shown, and a tap sends code 100 with the entry's type as obj.
                final ConversationMenuInfo ocuMenuInfo = data.get(position);
                holder.app_grid_item_icon.setImageResource(ocuMenuInfo.getResId());
                holder.app_grid_item_name.setText(ocuMenuInfo.getName());
                holder.app_grid_item_icon_mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            Message message = handler.obtainMessage(100, ocuMenuInfo.getType());
                            handler.sendMessage(message);
                        }
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            // Asks the runtime for a garbage collection after memory ran out. The cell is returned
            // bound only as far as it got.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return convertView;
    }

    /**
     * 声明内部类
     */
    private class ViewHolder {

        ImageView app_grid_item_icon;// 应用（表情，图片-即时聊天面板按钮项）图标

        ImageView app_grid_item_icon_mask;// 应用（表情，图片-即时聊天面板按钮项）点击效果

        TextView  app_grid_item_name;           // 应用（表情，图片-即时聊天面板按钮项）名称


    }

}
