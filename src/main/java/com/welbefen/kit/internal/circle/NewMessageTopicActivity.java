/*
 * Shows a compose screen for a circle topic message: a text box with a live "typed/limit" counter,
 * a swipeable smiley panel and @-mention insertion, built on the NewMessageActivity screen.
 * onCreate sets the limit, inflates the text area through initView and wires the smiley bar, so
 * the limit is known before the length filter is installed. Sending first requires non-blank text,
 * then uploads attachments; uploadAttachSuccess returns the trimmed text and attachment ids to the
 * caller through the activity result. The current text is saved as a per-user draft once per
 * pause, and the flag that allows this is re-armed on each resume.
 */
package com.welbefen.kit.internal.circle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyAdapter;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyViewPagerAdapter;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 专门的新消息页面
 *
 */
public class NewMessageTopicActivity extends NewMessageActivity implements AtpersonListener {

    /**
     * Inflated by initView; the listeners set up in onCreate assume it is already non-null.
     */
    protected ConversationEditText textContent;
    protected TextView             count_tips;

    /**
     * Stays -1 when there is no current user or identity, and then onPause saves no draft.
     */
    protected int                  currentUserID       = -1;
    private LinearLayout           add_smiley_layout   = null;
    private LinearLayout           message_smiley_panel;
    private ViewPager              smiley_panel_flipper;
    private LinearLayout           smiley_panel_dot;
    /**
     * Index into smileyAdapters, which is the pager position minus one because page 0 is a blank
     * spacer.
     */
    private int                    currentSmileyPage   = 0;
    private List<View>             pageViews           = new ArrayList<View>();
    private List<ConversationSmileyAdapter> smileyAdapters      = null;
    private List<ImageView>        pointViews          = null;
    /**
     * Lets onPause save the draft only once per resume; onResume sets it back to true.
     */
    protected boolean              isNeedStoreDraft    = true;
    /**
     * Replaced in onCreate by the circle manager's word limit before initView uses it for the
     * filter and the counter.
     */
    protected int                  totalCount          = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titeName.setText(title);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_send);

        new_message_bottombar.hideAtButton();
        new_message_bottombar.hideTopicButton();

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if ((userAccount != null) && (userAccount.getCurrentIdentity() != null)) currentUserID = userAccount.getCurrentIdentity().getId();

        // Must run before initView, which builds the LengthFilter and the first counter text from
        // totalCount.
        totalCount = MXUIEngine.getInstance().getCircleManager().getMaxCircleWords();

        initView();

        // Tapping the text box closes an open smiley panel, so the panel and the keyboard do not
        // show at the same time.
        textContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (message_smiley_panel != null && message_smiley_panel.getVisibility() == View.VISIBLE) message_smiley_panel.setVisibility(View.GONE);
            }
        });

        textContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Counts characters, not words, so an inserted smiley counts as the full length of
                // its text key.
                int length = s.length();
                count_tips.setText(length + "/" + totalCount);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Key handling is delegated to ConversationEditText's static helper; the listener is
        // registered with the parent screen so onAtPerson receives chosen people.
        ConversationEditText.handleOnKeyListener(textContent);
        super.registerAtPersonListener(this);

        handleSmileyBar();
    }

    @SuppressLint("InflateParams")
    protected void initView() {

        // The text area is added into the "plugin" container of the parent's base layout.
        RelativeLayout layout = (RelativeLayout) baseView.findViewById(R.id.plugin);
        LayoutInflater inflater = LayoutInflater.from(this);
        View textLayout = inflater.inflate(R.layout.mx_new_message_sub_text, null);
        layout.addView(textLayout);
        textContent = (ConversationEditText) textLayout.findViewById(R.id.text);
        count_tips = (TextView) textLayout.findViewById(R.id.count_tips);
        String stringContent = String.valueOf(textContent.getText());
        // Either branch writes "n/limit"; for example, empty text with a limit of 2000 shows
        // "0/2000".
        if (stringContent.length() == 0)
            count_tips.setText(String.format(Locale.CHINA, "0/%d", totalCount));
        else
            count_tips.setText(String.format(Locale.CHINA, "%d/%d", stringContent.length(), totalCount));
        // Input beyond totalCount characters is cut off by the filter, so the counter never shows
        // more than the limit.
        textContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(totalCount) });

    }

    /**
     * 本地图片处理
     *
     * @param photoUri
     */
    @SuppressLint("InflateParams")
    private void handleImageUri(Uri photoUri) {

        // path keeps the original image location for the file name and preview; filePath is the
        // prepared smaller copy that is uploaded.
        String path = null;
        String filePath = null;
        if (photoUri.toString().startsWith("file://")) {
            path = photoUri.toString().replaceAll("file://", "");
            filePath = WBSysUtils.prepareSmallBitmap(path);
        } else if (photoUri.toString().startsWith("content://")) {
            MXLog.i("mxdebug", "[handleImageUri] share to circle uri: " + photoUri.toString());
            Uri uri = Uri.parse(photoUri.toString());
            String[] proj = { "_data" };
            Cursor cursor = null;
            try {
                cursor = managedQuery(uri, proj, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow("_data");
                    path = cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Fallback that decodes the URI and takes its path; for an absolute path it keeps
                // what follows "raw" plus one character, so "/x/raw/sdcard/a.jpg" becomes
                // "sdcard/a.jpg".
                String decode = Uri.decode(photoUri.toString());
                Uri parse = Uri.parse(decode);

                String res = parse.getPath();
                if (res != null && res.startsWith("/")) {
                    int startIndex = res.indexOf("raw") + 3 + 1;
                    res = res.substring(startIndex, res.length());
                }
                path = res;
            }
            // Only a non-empty path is shrunk; otherwise filePath stays null and no attachment is
            // added.
            if (path != null && !"".equals(path)) filePath = WBSysUtils.prepareSmallBitmap(path);
        }

        if (filePath != null) {
            UploadFile attachment_file = new UploadFile(new File(filePath));
            // The upload name is the current time in milliseconds plus the source extension, for
            // example a millisecond value followed by ".jpg".
            attachment_file.setFileName(System.currentTimeMillis() + path.substring(path.lastIndexOf(".")));
            attachment_file.setFileType(FileType.IMAGE);
            attachment_file.setImageUris("file://" + path);
            attachment_file.setImageThumbnailUris("file://" + path);
            final UploadFileWrapper fileEntity = new UploadFileWrapper(attachment_file);

            // The wrapper goes into the shared attachments list that uploadAttach later sends, and
            // its preview view is handed to onSelectedFile.
            attachments.add(fileEntity);
            RelativeLayout attachentLayout = (RelativeLayout) LayoutInflater.from(NewMessageTopicActivity.this).inflate(R.layout.mx_comm_draft_attach_icon, null);

            ImageView attachIcon = (ImageView) attachentLayout.findViewById(R.id.attach_icon);

            ImageLoader.getInstance().displayImage("file://" + path, attachIcon);
            final String imageUrl = "file://" + path;
            attachIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(NewMessageTopicActivity.this, ImageDetailsActivity.class);
                    // Rebuilds the image list at click time so that removed or added attachments
                    // are reflected, and the viewer opens at this image's index.
                    imageAttachments = getImageAttachments(attachments);
                    ArrayList<ImageUrl> urls = new ArrayList<ImageUrl>();
                    int position = generateImageUrlsForWorkMessage(imageAttachments, imageUrl, urls);
                    intent.putExtra("image_position", position);
                    intent.putExtra("image_urls", urls);
                    intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
                    intent.putExtra("INTENT_KEY_CANCELABLE", true);
                    startActivityForResult(intent, 11);
                }
            });

            final ImageView delBtn = (ImageView) attachentLayout.findViewById(R.id.del_btn);
            // The delete button is bound to the same wrapper that was added to attachments.
            delBtn.setOnClickListener(new OnAttachementDeleteClickListener(fileEntity));

            onSelectedFile(attachentLayout);

        }
    }

    @Override
    public void commit() {

        // Whitespace-only text counts as empty and shows a toast instead of sending.
        String text = textContent.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            WBSysUtils.toast(NewMessageTopicActivity.this, getResources().getString(R.string.mx_toast_message_topic_content_needed), Toast.LENGTH_SHORT);
            return;
        }
        // Sending continues in uploadAttachSuccess once the attachments are uploaded.
        uploadAttach(false);
    }

    /**
     * 处理表情输入
     */
    private void handleSmileyBar() {
        // Looks up the bottom bar again from baseView; the smiley pager must be built before the
        // toggle button can show its panel.
        NewMessageBottomBar new_message_bottombar = (NewMessageBottomBar) baseView.findViewById(R.id.new_message_bottombar);

        add_smiley_layout = (LinearLayout) new_message_bottombar.findViewById(R.id.add_smiley_layout);
        handleSmileyViewFlipper();

        ImageView add_smiley = (ImageView) new_message_bottombar.findViewById(R.id.add_smiley);

        add_smiley.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The keyboard is hidden first and the panel is toggled in a posted runnable, so
                // the toggle runs after the current click has been handled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textContent.getWindowToken(), 0);
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        if (message_smiley_panel != null)
                            if (message_smiley_panel.getVisibility() == View.GONE)
                                message_smiley_panel.setVisibility(View.VISIBLE);
                            else
                                message_smiley_panel.setVisibility(View.GONE);
                    }
                });

            }
        });

        add_smiley_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the trimmed body and the uploaded attachment ids with RESULT_OK, then closes the
     * screen.
     */
    protected void sendNewMessage(ArrayList<String> ids) {

        String text = textContent.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("body", text);
        intent.putStringArrayListExtra("attachIds", ids);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {

        // The draft is stored under the current identity id; the flag stops a second save until
        // the next onResume.
        String text = textContent.getText().toString().trim();
        if (currentUserID != -1 && isNeedStoreDraft) {
            MXPreferenceEngine.getInstance(NewMessageTopicActivity.this).saveCircleMessageDraft(text, currentUserID);
            isNeedStoreDraft = false;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {

        isNeedStoreDraft = true;
        super.onResume();
    }

    /**
     * Called after uploads finish; the parent's handling runs first, then the message data is
     * returned to the caller.
     */
    @Override
    public void uploadAttachSuccess(ArrayList<String> files) {

        Log.i("NewMessageTopicActivity", "[uploadAttachSuccess]");
        super.uploadAttachSuccess(files);
        sendNewMessage(files);

    }

    @Override
    public void onAtPerson(List<WBPersonPO> atlist) {

        // Closes the smiley panel so that the keyboard shown below can take its place.
        if (message_smiley_panel != null && message_smiley_panel.getVisibility() == View.VISIBLE) message_smiley_panel.setVisibility(View.GONE);

        int cursor = textContent.getSelectionStart();
        Editable content = textContent.getEditableText();
        // Builds " @A @B " for people A and B, with a trailing space to separate the names from
        // the text typed next.
        String insertContent = "";
        for (WBPersonPO person : atlist) {
            insertContent += " @" + person.getName();
        }

        insertContent += " ";

        // Inserts at the caret when it lies inside the text; a caret at the end or a missing
        // selection appends instead.
        if (cursor >= 0 && cursor < content.length()) {
            content.insert(cursor, insertContent);
        } else {
            content.append(insertContent);
        }
        //使输入框画面保持，并出现键盘
        new Handler(getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textContent, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

    }

    /**
     * 实例化ViewPager表情选择界面
     */
    private void handleSmileyViewFlipper() {

        // The panel views are looked up on the activity window; the pager holds a blank page, one
        // grid per smiley group and a trailing blank page.
        message_smiley_panel = (LinearLayout) NewMessageTopicActivity.this.findViewById(R.id.message_smiley_panel);
        smiley_panel_flipper = (ViewPager) NewMessageTopicActivity.this.findViewById(R.id.smiley_panel_flipper);
        smiley_panel_dot = (LinearLayout) NewMessageTopicActivity.this.findViewById(R.id.smiley_panel_dot);

        View leadingPage = new View(NewMessageTopicActivity.this);
        leadingPage.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(leadingPage);
        /*
         * 将表情分组填充进GridView中
         */
        List<List<ConversationSmiley>> grids = ConversationSmileyConversionUtil.getInstace(this).emojiLists;
        smileyAdapters = new ArrayList<ConversationSmileyAdapter>();
        for (int i = 0; i < grids.size(); i++) {
            GridView grid = new GridView(this);
            ConversationSmileyAdapter adapter = new ConversationSmileyAdapter(NewMessageTopicActivity.this, grids.get(i));
            grid.setAdapter(adapter);
            smileyAdapters.add(adapter);

            /*
             * 表情GridView的点击事件
             */
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    int icursor = textContent.getSelectionStart();
                    // Picks the adapter of the page currently shown, because the same position
                    // means a different smiley on each page.
                    ConversationSmiley item = (ConversationSmiley) smileyAdapters.get(currentSmileyPage).getItem(position);

                    if (item.getImageID() == R.drawable.mx_del_btn) {

                        String str = textContent.getText().toString();
                        if (icursor > 0) {
                            // Deletes back to the start of a smiley key that ends at the caret
                            // when there is one; otherwise only one character is removed. Nothing
                            // is deleted when the caret is at the start.
                            int smileyCursor = ConversationSmileyConversionUtil.getInstace(NewMessageTopicActivity.this).deleteLastSmiley(str.substring(0, icursor));
                            if (smileyCursor != -1) {
                                textContent.getText().delete(smileyCursor, icursor);
                            } else
                                textContent.getText().delete(icursor - 1, icursor);
                        }

                    } else {

                        // Items without a key are ignored; otherwise the key is inserted at the
                        // caret as a span showing the image.
                        if (TextUtils.isEmpty(item.getKey())) return;
                        SpannableString ss = ConversationSmileyConversionUtil.getInstace(NewMessageTopicActivity.this).addFace(NewMessageTopicActivity.this, item.getImageID(), item.getKey());
                        textContent.getText().insert(icursor, ss);

                    }
                }
            });

            grid.setNumColumns(7);
            grid.setBackgroundColor(Color.TRANSPARENT);
            grid.setHorizontalSpacing(1);
            grid.setVerticalSpacing(1);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setCacheColorHint(0);
            grid.setPadding(5, 0, 5, 0);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            grid.setGravity(Gravity.CENTER);

            pageViews.add(grid);

        }

        View trailingPage = new View(NewMessageTopicActivity.this);
        trailingPage.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(trailingPage);

        pointViews = new ArrayList<ImageView>();
        // One indicator dot per pager page; the dots for the two blank pages stay hidden, and dot
        // 1 starts highlighted to match the first grid.
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(NewMessageTopicActivity.this);
            imageView.setBackgroundResource(R.drawable.mx_d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            smiley_panel_dot.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.mx_d2);
            }
            pointViews.add(imageView);

        }

        smiley_panel_flipper.setAdapter(new ConversationSmileyViewPagerAdapter(pageViews));
        // Starts on the first grid, skipping the blank leading page; currentSmileyPage 0 matches
        // that grid's adapter.
        smiley_panel_flipper.setCurrentItem(1);
        currentSmileyPage = 0;

        smiley_panel_flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Maps the pager position to an adapter index; for example, position 2 is adapter
                // 1.
                currentSmileyPage = position - 1;
                // 绘制当前表情页的页码
                draw_Point(position);
                // 滚动表情页的下标,往后滚动让出第一项,前滚让出最后一项
                if (position == pointViews.size() - 1 || position == 0) {
                    // Reaching a blank edge page bounces back one page and relights that page's
                    // dot, so the blank pages are never left on screen.
                    if (position == 0) {
                        smiley_panel_flipper.setCurrentItem(position + 1);
                        pointViews.get(1).setBackgroundResource(R.drawable.mx_d2);
                    } else {
                        smiley_panel_flipper.setCurrentItem(position - 1);
                        pointViews.get(position - 1).setBackgroundResource(R.drawable.mx_d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 绘制表情页数的索引
     * @param index
     */
    private void draw_Point(int index) {

        // Starts at 1 because dot 0 belongs to the hidden leading page; the dot at index is
        // highlighted and all others are dimmed.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.mx_d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.mx_d1);
            }
        }
    }

}
