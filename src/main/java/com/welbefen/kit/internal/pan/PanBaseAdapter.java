/*
 * Turns a list of drive entries into list rows and decides, from a set of mode flags, which rows
 * can be tapped and which show an operations menu. The hosting screen keeps the adapter in step by
 * calling the setters for the list, the shown folder and the move, save, chat and web flags before
 * it redraws. isEnabled reads the same flags that getView uses for dimming. Forward and move go
 * back to the screen through the PanUtils UI listener, while rename and delete call PanService
 * here, after which refreshCallBack re-syncs the drive and asks the same listener to reload.
 */
package com.welbefen.kit.internal.pan;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.core.service.PanService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.pan.activity.PanMainActivity;
import com.welbefen.kit.internal.pan.panBean.PanDetails;
import com.welbefen.kit.internal.pan.utils.PanUtils;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.List;

/**
 * The cloud drive's rows: shared groups, folders and files with their time and size. While
 * browsing, a row's menu forwards, moves, renames or deletes it. While picking a destination
 * (moving or saving) only folders can be chosen, and a folder cannot be moved into itself; while
 * picking a file for a chat or a web page, rows have no menu.
 */
public class PanBaseAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read strings and build the dialogs and callbacks.
     */
    private final Context context;

    /**
     * May be null, which getCount reports as an empty list; getItem, isEnabled and getView read it
     * directly.
     */
    private List<PanDetails> panDetailsList;

    /**
     * Id of the folder whose entries the list holds; compared with moveFromParent to find the
     * moved entry's own row.
     */
    private long currentParentId;

    private int finalPosition;

    /**
     * The folder the moved entry comes from; -1 until the screen sets one.
     */
    private long moveFromParent = -1;

    private boolean movingFlag;

    private boolean saveFlag;

    /**
     * A value of 0 or more marks picking a file for a chat and hides every row's menu; -1 means no
     * chat.
     */
    private int conversationID = -1;

    private boolean fromJs;

    private boolean inside;

    public PanBaseAdapter(Context context, List<PanDetails> panDetailsList, long currentParentId) {
        this.context = context;
        this.panDetailsList = panDetailsList;
        this.currentParentId = currentParentId;
    }

    public void setPanDetailsList(List<PanDetails> panDetailsList) {
        this.panDetailsList = panDetailsList;
    }

    public void setCurrentParentId(long currentParentId) {
        this.currentParentId = currentParentId;
    }

    /** The moved item's position in the folder it is moved from. */
    public void setFinalPosition(int finalPosition) {
        this.finalPosition = finalPosition;
    }

    public int getFinalPosition() {
        return finalPosition;
    }

    public void setMoveFromParent(long moveFromParent) {
        this.moveFromParent = moveFromParent;
    }

    public void setMovingFlag(boolean movingFlag) {
        this.movingFlag = movingFlag;
    }

    public boolean isMovingFlag() {
        return movingFlag;
    }

    public void setSaveFlag(boolean saveFlag) {
        this.saveFlag = saveFlag;
    }

    public boolean isSaveFlag() {
        return saveFlag;
    }

    public void setConversationID(int conversationID) {
        this.conversationID = conversationID;
    }

    public void setFromJs(boolean fromJs) {
        this.fromJs = fromJs;
    }

    /** Inside a shared group or a search result, rows offer no operations. */
    public void setInside(boolean inside) {
        this.inside = inside;
    }

    @Override
    public int getCount() {
        return panDetailsList == null ? 0 : panDetailsList.size();
    }

    @Override
    public Object getItem(int position) {
        return panDetailsList.get(position);
    }

    /** The id is the index in the list, which the screen's click handler reads back. */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean isPicking() {
        return movingFlag || saveFlag;
    }

    @Override
    public boolean isEnabled(int position) {
        PanDetails details = panDetailsList.get(position);
        // While a destination is being picked, only folders and groups stay selectable and files
        // are disabled.
        if (isPicking()) {
            if (PanMainActivity.FILE_TYPE.equals(details.getType())) {
                return false;
            }
            // Example: moving the entry at position 3 out of folder 10 disables row 3 only while
            // folder 10 is shown, so the entry cannot be picked as its own destination; in any
            // other folder that row stays enabled. Saving never disables folder rows.
            return !(movingFlag && currentParentId == moveFromParent && position == finalPosition);
        }
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.mx_pan_list_item, null);
        }
        final PanDetails details = panDetailsList.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.mx_pan_item_icon);
        TextView name = (TextView) convertView.findViewById(R.id.mx_pan_item_name);
        TextView info = (TextView) convertView.findViewById(R.id.mx_pan_item_info);
        View more = convertView.findViewById(R.id.mx_pan_item_more);

        name.setText(details.getName());
        String type = details.getType();
        // A c_mtime of 0 or less gives no time, so folders and groups then show an empty info line
        // and files show only their size.
        String time = details.getC_mtime() > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", toMillis(details.getC_mtime())).toString() : "";
        if (PanMainActivity.GROUP_TYPE.equals(type)) {
            icon.setImageResource(R.drawable.mx_icon_colleague_directory);
            info.setText(time);
        } else if (PanMainActivity.DIR_TYPE.equals(type)) {
            icon.setImageResource(R.drawable.mx_ic_fp_folder);
            info.setText(time);
        } else {
            // File icons come from the content type guessed from the name, not from the stored
            // type.
            icon.setImageResource(FileUtils.getFileIconByContentType(FileUtils.guessContentTypeFromName(details.getName())));
            // Example: a file with a time shows the time, two spaces, then the size text from
            // bytesToHuman; without a time it shows just the size.
            info.setText(TextUtils.isEmpty(time) ? FileUtils.bytesToHuman(details.getSize()) : time + "  " + FileUtils.bytesToHuman(details.getSize()));
        }
        // Disabled rows are drawn at 40% opacity. The alpha is set on every bind because
        // convertView may be a recycled row left in the other state.
        convertView.setAlpha(isEnabled(position) ? 1f : 0.4f);

        // The menu shows only while browsing: not while picking a destination, picking for a chat
        // or a web page, inside a shared group or search, and never on a group row.
        boolean operable = !isPicking() && conversationID < 0 && !fromJs && !inside && !PanMainActivity.GROUP_TYPE.equals(type);
        more.setVisibility(operable ? View.VISIBLE : View.GONE);
        // The listener is cleared when the row is not operable, so a recycled row cannot open the
        // menu for the entry it showed before.
        more.setOnClickListener(operable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOperations(position, details);
            }
        } : null);
        return convertView;
    }

    /** Server times are seconds; values already in milliseconds are kept. */
    private static long toMillis(long time) {
        // Example: 1,700,000,000 seconds is below the 100,000,000,000 threshold and becomes
        // 1,700,000,000,000 ms; a value at or above the threshold is returned unchanged.
        return time < 100000000000L ? time * 1000 : time;
    }

    private void showOperations(final int position, final PanDetails details) {
        // Only files get the forward entry, so folders have three items and files four, and each
        // label sits at a different index in the two lists.
        final boolean isFile = PanMainActivity.FILE_TYPE.equals(details.getType());
        final String[] items = isFile
                ? new String[]{context.getString(R.string.mx_pan_op_forward), context.getString(R.string.mx_pan_op_move),
                context.getString(R.string.mx_pan_op_rename), context.getString(R.string.mx_pan_op_delete)}
                : new String[]{context.getString(R.string.mx_pan_op_move), context.getString(R.string.mx_pan_op_rename),
                context.getString(R.string.mx_pan_op_delete)};
        new MXDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The choice is matched by its label rather than by index because the index shifts
                // between the two lists; for example, which 0 is move for a folder but forward for
                // a file. Anything that is not forward, move or rename falls through to delete.
                String item = items[which];
                PanUtils.PanUiChangeListener listener = PanUtils.getInstance().getPanUiChangeListener();
                if (item.equals(context.getString(R.string.mx_pan_op_forward))) {
                    // Without a registered UI listener, forward and move do nothing.
                    if (listener != null) {
                        listener.transmit(position);
                    }
                } else if (item.equals(context.getString(R.string.mx_pan_op_move))) {
                    if (listener != null) {
                        // The ids are passed as decimal strings, and the screen carries out the
                        // move itself.
                        listener.move(position, String.valueOf(details.getFid()), String.valueOf(details.getParent()));
                    }
                } else if (item.equals(context.getString(R.string.mx_pan_op_rename))) {
                    showRename(details);
                } else {
                    confirmDelete(details);
                }
            }
        }).create().show();
    }

    private void showRename(final PanDetails details) {
        final EditText input = new EditText(context);
        input.setText(details.getName());
        // Puts the cursor at the end of the current name; a null name puts it at 0.
        input.setSelection(details.getName() == null ? 0 : details.getName().length());
        new MXDialog.Builder(context).setTitle(context.getString(R.string.mx_pan_op_rename)).setView(input)
                .setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = input.getText().toString().trim();
                        dialog.dismiss();
                        // A name that is blank after trimming, or equal to the current one, closes
                        // the dialog without a server call.
                        if (TextUtils.isEmpty(newName) || newName.equals(details.getName())) {
                            return;
                        }
                        new PanService().reName(newName, String.valueOf(details.getFid()), refreshCallBack());
                    }
                }).setNegativeButton(R.string.mx_cancel, null).create().show();
    }

    private void confirmDelete(final PanDetails details) {
        new MXDialog.Builder(context).setMessage(context.getString(R.string.mx_pan_op_delete_confirm, details.getName()))
                .setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletion runs only from the confirm button; cancel just closes the
                        // dialog.
                        new PanService().delete(String.valueOf(details.getFid()), refreshCallBack());
                    }
                }).setNegativeButton(R.string.mx_cancel, null).create().show();
    }

    /** After a change on the server, the drive is synced and the screen reloads. */
    private WBViewCallBack refreshCallBack() {
        return new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                // Only success is handled here. The drive sync runs first and the screen reloads
                // only after that sync succeeds, so the list is redrawn from synced data.
                PanSyncHelp.getInstance().syncPanData(true, false, new WBViewCallBack(context) {
                    @Override
                    public void success(Object obj) {
                        PanUtils.PanUiChangeListener listener = PanUtils.getInstance().getPanUiChangeListener();
                        if (listener != null) {
                            listener.refreshData();
                        }
                    }
                });
            }
        };
    }
}
