/*
 * Each child of an inner vertical LinearLayout is one block, and each carries a Block tag naming
 * its type, the box item it came from (null for new content) and its local path; buildEditData
 * reads only those tags and the EditText texts. addTextBlock makes the text blocks and records
 * which one last had focus, insertMedia uses that record to choose where an attachment goes, and
 * mediaView builds the attachment view. The inner layout is the ScrollView's single child.
 */
package com.welbefen.kit.internal.common.view.richtext;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.SafeBoxEditInfo;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The safe deposit box editor: a scrolling column of text blocks and attachment blocks (images,
 * videos, files). A new attachment goes after the text block being typed in, splitting it at
 * the cursor; an item of the box being opened goes at the end. An empty text block always
 * follows the last attachment so typing can go on. buildEditData lists the non-empty blocks in
 * order; tapping an attachment of the box reports it to the click listener.
 */
public class RichTextEditor extends ScrollView {

    public interface OnRichTextClickListener {
        void onRichClick(CollectionObject collect, FileType type);
    }

    // What a block stands for, kept in its tag.
    private static final class Block {
        final FileType type;
        /**
         * Null for content added while editing; set for items loaded from the box, whose file id
         * buildEditData reports.
         */
        final CollectionObject collect;
        final String path;

        Block(FileType type, CollectionObject collect, String path) {
            this.type = type;
            this.collect = collect;
            this.path = path;
        }
    }

    private final LinearLayout container;
    private final int padding;
    private OnRichTextClickListener listener;
    /**
     * Set when a text block gains focus and not cleared on loss, so it still names the last block
     * typed in after focus moves; insertMedia checks that it is still in the container.
     */
    private EditText lastFocusedEdit;

    public RichTextEditor(Context context) {
        this(context, null);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10 dp in pixels, used for the container and file row padding, and halved for attachment
        // margins.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, padding, padding, padding);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRichTextClickListener(OnRichTextClickListener listener) {
        this.listener = listener;
    }

    /** A new box (editUpdate false) starts with an empty text block to type into. */
    public void setInsertText(boolean editUpdate) {
        // Only an empty editor gets the block, so a second call adds nothing.
        if (!editUpdate && container.getChildCount() == 0) {
            addTextBlock("", null, -1).requestFocus();
        }
    }

    /** Adds a text item of the box being opened. */
    public void insertText(CollectionObject collect) {
        // The title is held as HTML; fromHtml strips the markup to plain text, and a null title
        // gives an empty block.
        String text = collect.getTitle() == null ? "" : Html.fromHtml(collect.getTitle()).toString();
        addTextBlock(text, collect, -1);
    }

    public void insertImage(CollectionObject collect, String imagePath, boolean editUpdate) {
        insertMedia(FileType.IMAGE, collect, imagePath);
    }

    public void insertVideo(CollectionObject collect, String videoPath, boolean editUpdate) {
        insertMedia(FileType.VIDEO, collect, videoPath);
    }

    public void insertFile(CollectionObject collect, String filePath, boolean editUpdate) {
        // Any non-image, non-video attachment is kept as UNKNOWN, which mediaView shows as a named
        // file row.
        insertMedia(FileType.UNKNOWN, collect, filePath);
    }

    /**
     * The blocks in order: text blocks as TEXT with their text (empty ones left out), attachments
     * with their type; an attachment of the box carries its file id, a new one its local path.
     */
    public List<SafeBoxEditInfo> buildEditData() {
        List<SafeBoxEditInfo> list = new ArrayList<SafeBoxEditInfo>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Every child gets a Block tag in addTextBlock or insertMedia, so the cast holds.
            // Example: text "Hi", a new image and an empty text block give two entries, TEXT with
            // "Hi" and IMAGE with its path.
            Block block = (Block) child.getTag();
            SafeBoxEditInfo info = new SafeBoxEditInfo();
            info.setType(block.type);
            if (block.collect != null) {
                info.setFileId(block.collect.getFile_id());
            }
            if (block.type == FileType.TEXT) {
                String text = ((EditText) child).getText().toString();
                // Whitespace-only blocks, such as the trailing empty one, are left out.
                if (text.trim().length() == 0) {
                    continue;
                }
                info.setInputStr(text);
            } else if (block.collect == null) {
                info.setImagePath(block.path);
            }
            list.add(info);
        }
        return list;
    }

    private EditText addTextBlock(CharSequence text, CollectionObject collect, int index) {
        final EditText edit = new EditText(getContext());
        edit.setBackground(null);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.setText(text);
        // Text blocks never carry a path; collect is set only for text items of the box.
        edit.setTag(new Block(FileType.TEXT, collect, null));
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lastFocusedEdit = edit;
                }
            }
        });
        // Index -1 appends at the end.
        container.addView(edit, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private void insertMedia(FileType type, CollectionObject collect, String path) {
        int index = container.getChildCount();
        // Only new attachments split text; items of the box keep the end index so they load in the
        // order given.
        if (collect == null && lastFocusedEdit != null && lastFocusedEdit.getParent() == container) {
            // A new attachment splits the text being typed at the cursor.
            int cursor = Math.max(0, lastFocusedEdit.getSelectionStart());
            CharSequence text = lastFocusedEdit.getText();
            // Example: "abcdef" with the cursor at 2 keeps "ab" here and puts a "cdef" block just
            // after it; the attachment then takes that index, pushing "cdef" one down.
            CharSequence after = text.subSequence(cursor, text.length());
            lastFocusedEdit.setText(text.subSequence(0, cursor));
            index = container.indexOfChild(lastFocusedEdit) + 1;
            if (after.length() > 0) {
                addTextBlock(after, null, index);
            }
        }
        View block = mediaView(type, collect, path);
        block.setTag(new Block(type, collect, path));
        container.addView(block, index);
        // getChildAt gives null past the end; if no text block follows, an empty one is added so
        // typing can continue, and it takes focus only for new attachments.
        View next = container.getChildAt(index + 1);
        if (next == null || !(next instanceof EditText)) {
            EditText edit = addTextBlock("", null, index + 1);
            if (collect == null) {
                edit.requestFocus();
            }
        }
    }

    private View mediaView(final FileType type, final CollectionObject collect, String path) {
        View view;
        if (type == FileType.UNKNOWN) {
            TextView name = new TextView(getContext());
            // Box items show their stored name, new files the last part of their path, and a
            // missing path shows nothing.
            String fileName = collect != null && collect.getFile_name() != null ? collect.getFile_name()
                    : (path == null ? "" : new File(path).getName());
            name.setText(fileName);
            name.setTextColor(Color.DKGRAY);
            name.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_agenda, 0, 0, 0);
            name.setCompoundDrawablePadding(padding);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(padding, padding, padding, padding);
            name.setBackgroundColor(0xFFF2F2F2);
            view = name;
        } else {
            FrameLayout frame = new FrameLayout(getContext());
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_START);
            if (!TextUtils.isEmpty(path)) {
                ImageLoader.getInstance().displayImage(path.contains("://") ? path : "file://" + path, image);
            }
            frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            if (type == FileType.VIDEO) {
                ImageView play = new ImageView(getContext());
                play.setImageResource(android.R.drawable.ic_media_play);
                frame.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            view = frame;
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only attachments from the box report taps; new ones have no collect and ignore
                // them.
                if (listener != null && collect != null) {
                    listener.onRichClick(collect, type);
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, padding / 2, 0, padding / 2);
        view.setLayoutParams(lp);
        return view;
    }
}
