/*
 * Shows a swipeable full-screen gallery of images passed in through the launching Intent. It also
 * lets the user save an image to the device album, send it to a cloud drive, forward or collect
 * the chat message it came from, or act on a QR code read from the picture. onCreate reads the
 * extras and builds a pager whose adapter shows a thumbnail first, then the best cached or
 * downloaded version of each image, loaded with Glide. onPageSelected refreshes the shared
 * selection state (selectedImageUrl, mFileId, the long-press listener, the save and load-original
 * buttons) that later click and long-press handlers read. Both save paths go through storeImage,
 * which copies or downloads a file into the configured camera folder and asks the media scanner to
 * index it.
 */
package com.welbefen.kit.internal.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ImageViewPager;
import com.welbefen.kit.internal.common.view.photo.PhotoView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.cache.ImageCacheUtils;
import com.welbefen.kit.internal.core.imageloader.listener.LoggerRequestListener;
import com.welbefen.kit.internal.core.service.CollectionService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.qr.QRIdentifyResultActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ZXUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own page-change listener and also the click listener attached to every
 * PhotoView, so a single tap on any image finishes it.
 */
public class ImageDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public static final String INTENT_KEY_TO_IMAGE_DETAILS = "intent_key_to_image_details";
    /**
     * Read as a boolean that defaults to true into saveToLocalEnabled; passing false turns off
     * saving to the album through save2AlbumEnable.
     */
    public static final String INTENT_KEY_BROWSE_JS = "intent_key_browse_js";
    /**
     * Extra holding a serializable List of ImageUrl; getImagesCount calls size() on the list read
     * from it, so the launcher must supply it.
     */
    public static final String IMAGE_URLS = "image_urls";
    /**
     * Starting page index; defaults to -1 when the extra is absent.
     */
    public static final String IMAGE_POSITION = "image_position";
    /**
     * Initial file id only; onPageSelected overwrites mFileId for the starting page before any
     * handler reads it.
     */
    public static final String IMAGE_FILE_ID = "image_file_id";
    /**
     * Optional attachment list; when present, onPageSelected reads the id at the same index as the
     * page, so it must line up one-to-one with the image list.
     */
    public static final String IMAGE_FILE_ATTACHEMENT = "image_file_attachement";
    public static String TAG = "ImageDetailsActivity";
    private ImageViewPager viewPager = null;
    private PagerAdapter adapter = null;
    private Button load_org_btn = null;
    public int imagePosition;
    /**
     * File id of the selected image; zero makes the save button save to the album directly and
     * makes save2PanEnable false, so no cloud-drive option is offered.
     */
    public int mFileId;
    public ConversationMessage cm;
    /**
     * Set only by onPageSelected; the save button, load-original button and long-press handlers
     * all read this field when they fire, not when they were created.
     */
    public ImageUrl selectedImageUrl;
    public List<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
    /**
     * Images saved during this visit; onPageSelected disables the save button for any image whose
     * ImageUrl is contained here, so the check depends on ImageUrl equality.
     */
    public List<ImageUrl> savedList = new ArrayList<ImageUrl>();
    public boolean cancelable = false;
    /**
     * The initial true is replaced in onCreate by the kit configuration value before any page is
     * selected.
     */
    public Boolean isSaveEnable = true;
    private ArrayList<WBNormalMessageAttachmentPO> imageAttachements;
    /**
     * One flag shared by all pages, set to true by every successful image load callback; the save
     * paths only save the normal image once it is true.
     */
    public boolean loadedImage;
    /**
     * Rebuilt by initLongPressListener on every page selection; preConfigPhotoView attaches
     * whichever instance is current when a page is created.
     */
    public View.OnLongClickListener mLongClickListener;
    protected ImageView saveButton;
    private boolean saveToLocalEnabled = true;
    /**
     * Shared by every display load; RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so
     * a 1000x1000 image takes about 2 MB rather than 4 MB, and failed loads show the placeholder
     * drawable.
     */
    private final RequestOptions mOptions = new RequestOptions()
            .skipMemoryCache(false)
            .format(DecodeFormat.PREFER_RGB_565)
            .error(R.drawable.mx_image_placeholder);
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsAddStatusBarPlaceHolderView(false);

        setContentView(R.layout.mx_image_details);
        load_org_btn = (Button) findViewById(R.id.load_org_btn);
        // Must run before the adapter is attached, because getCount and instantiateItem read
        // imageUrls.
        handleIntentData();
        viewPager = (ImageViewPager) findViewById(R.id.view_pager);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        // The page-change listener is registered only after this call, so the selection state for
        // the starting page is set up by the direct onPageSelected call at the end of onCreate.
        viewPager.setCurrentItem(imagePosition);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);

        saveButton = findViewById(R.id.save_img_iv);
        isSaveEnable = MXKit.getInstance().getKitConfiguration()
                .isSaveCameraPictureEnable();

        // Button visibility is decided once here from all three save switches; onPageSelected may
        // still disable or hide it per page when isSaveEnable is false.
        if(save2AlbumEnable()) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
        // Without this call selectedImageUrl, mFileId, the long-press listener and both buttons
        // would stay unset for the first page shown.
        onPageSelected(imagePosition);
    }

    /**
     * Reads all launch extras; the list extras are cast unchecked from Serializable, so the sender
     * must put an ArrayList of the expected element type.
     */
    protected void handleIntentData () {
        imagePosition = getIntent().getIntExtra(IMAGE_POSITION, -1);
        imageUrls = (List<ImageUrl>) getIntent().getSerializableExtra(IMAGE_URLS);
        mFileId = getIntent().getIntExtra(IMAGE_FILE_ID, 0);
        imageAttachements = (ArrayList<WBNormalMessageAttachmentPO>) getIntent().getSerializableExtra
                (IMAGE_FILE_ATTACHEMENT);
        cancelable = getIntent().getBooleanExtra("INTENT_KEY_CANCELABLE", false);
        saveToLocalEnabled = getIntent().getBooleanExtra(INTENT_KEY_BROWSE_JS, true);
    }

    /**
     * Hook consulted only by the save button: when it returns true the album-or-cloud choice
     * dialog is skipped and the image is saved straight to the album.
     */
    protected boolean isSecretResource() {
        return false;
    }

    /**
     * Records in preferences, keyed by the image's hashString, whether its load succeeded, stored
     * as the text "true" or "false"; images whose isUpload is false are not recorded.
     */
    private void imageLoadedCallback(ImageUrl selectedImageUrl, boolean isLoadedImage) {
        if(selectedImageUrl != null && selectedImageUrl.isUpload()) {
            MXPreferenceEngine.getInstance(ImageDetailsActivity.this)
                    .savePreferenceValue(selectedImageUrl.hashString(), isLoadedImage ? "true" : "false");
        }
    }

    /**
     * Null-safe so a page whose layout lacks a PhotoView at child 0 does not crash; a tap closes
     * the activity and a long press runs the current long-press listener.
     */
    private void preConfigPhotoView(ImageView photoView) {
        if(null == photoView) {
            return;
        }
        photoView.setOnClickListener(this);
        photoView.setOnLongClickListener(mLongClickListener);
    }

    /**
     * Each page is a FrameLayout whose id is set to its position; the load-original button relies
     * on that id to find the page again, and on the PhotoView being child 0 and the ProgressBar
     * child 1.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container,
                                      int position) {
            Log.i(TAG, "[instantiateItem]position:" + position);
            FrameLayout frameLayout = (FrameLayout) getLayoutInflater()
                    .inflate(R.layout.mx_big_image_layout, container, false);
            // Lets viewPager.findViewById(currentPage) in the load-original handler locate this
            // page.
            frameLayout.setId(position);
            final PhotoView photoView = (PhotoView) frameLayout.getChildAt(0);
            final ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(1);
            preConfigPhotoView(photoView);
            // The frame is added before any load starts and is itself returned as the page object,
            // which is what isViewFromObject compares by identity.
            container.addView(frameLayout);
            final ImageUrl imageUrl = getCurrentImage(position);
            // A null image leaves an empty page with no loads scheduled.
            if (null == imageUrl) {
                return frameLayout;
            }

            // All three URLs pass through MXUrlUtils.inspectUrl, the same step storeImage applies
            // before its own cache lookup.
            String thumbnailUrl = MXUrlUtils.inspectUrl(imageUrl.getThumbnailUrl());
            String normalUrl = MXUrlUtils.inspectUrl(imageUrl.getNormalUrl());
            String originImageUrl = MXUrlUtils.inspectUrl(imageUrl.getOrignalUrl());


            // The thumbnail is requested first and drawn into the same PhotoView without a
            // spinner, so something is visible while the larger image loads or downloads.
            Glide.with(ImageDetailsActivity.this)
                    .load(ImageLoader.checkModel(thumbnailUrl))
                    .apply(mOptions)
                    .listener(new LoggerRequestListener<>("ThumbnailImage"))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                    @Nullable Transition<? super Drawable> transition) {
                            photoView.setImageDrawable(resource);
                        }
                    });

            /**
             * 1.如果是原图模式，并且原图路径存在，则显示所有原图
             * 2.如果是原图模式，原图路径不存在,但源图路径存在，则显示源图
             * 3.如果是源图模式，并且源图路径存在，则显示源图
             * 4.最后的一种状态是显示普通图片
             */
            // 普通图片的目录
            File cacheImageFile = null;

            // 如果是原图模式，那么最先检测原图路径是否存在
            if (imageUrl.isOriginal_image()) {
                // In original mode a cached original file on disk is preferred over everything
                // else.
                cacheImageFile = ImageCacheUtils.getImage(originImageUrl);
                if (null != cacheImageFile && cacheImageFile.exists()) {
                    Glide.with(ImageDetailsActivity.this)
                            .asDrawable()
                            .listener(new LoggerRequestListener<>("SourceImage"))
                            .apply(mOptions)
                            .load(cacheImageFile)
                            .into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource,
                                                            @Nullable Transition<? super Drawable> transition) {
                                    photoView.setImageDrawable(resource);
                                    loadedImage = true;
                                    imageLoadedCallback(imageUrl, true);
                                }
                            });

                    // Returning here skips the normal-image lookup and download, so only the
                    // thumbnail and the cached original are loaded for this page.
                    return frameLayout;
                }
            }

            // Example: original mode with no cached original picks the cached normal file; a page
            // not in original mode goes straight to the normal file; either way a missing file
            // leads to the download branch below.
            if (imageUrl.isOriginal_image()) {
                // 如果是原图模式，再检测原图是否存在。如果不存在，则再检测源图是否存在
                if (!ImageCacheUtils.imageExist(originImageUrl)) {
                    cacheImageFile = ImageCacheUtils.getImage(normalUrl);
                }
            } else {
                // 如果是源图模式或普通模式，那么直接检测源图目录。
                cacheImageFile = ImageCacheUtils.getImage(normalUrl);
            }

            // Nothing usable on disk, so the normal URL is downloaded and the spinner stays
            // visible until Glide reports success or failure.
            if (cacheImageFile == null || !cacheImageFile.exists()) {
                // 缓存中没有，则下载普通图片
                progressBar.setVisibility(View.VISIBLE);
                Glide.with(ImageDetailsActivity.this)
                        .asDrawable()
                        .listener(new LoggerRequestListener<>("NormalImage"))
                        .apply(mOptions)
                        .load(ImageLoader.checkModel(normalUrl))
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource,
                                                        @Nullable Transition<? super Drawable> transition) {
                                loadedImage = true;
                                progressBar.setVisibility(View.GONE);
                                photoView.setImageDrawable(resource);
                                imageLoadedCallback(imageUrl, true);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // On failure the thumbnail (or placeholder) stays visible, and the
                                // failed result is recorded through imageLoadedCallback.
                                progressBar.setVisibility(View.GONE);
                                imageLoadedCallback(imageUrl, false);
                            }
                        });
            } else {
                // A cached normal file is decoded from disk, so no spinner is shown.
                Glide.with(ImageDetailsActivity.this)
                        .asDrawable()
                        .listener(new LoggerRequestListener<>("NormalImage"))
                        .apply(mOptions)
                        .load(cacheImageFile)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource,
                                                        @Nullable Transition<? super Drawable> transition) {
                                photoView.setImageDrawable(resource);
                                loadedImage = true;
                                imageLoadedCallback(imageUrl, true);
                            }
                        });
            }
            return frameLayout;
        }

        @Override
        public int getCount() {
            return getImagesCount();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container,
                                int position, @NonNull Object object) {
            // Removes exactly the frame that instantiateItem returned for this position.
            container.removeView((FrameLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Protected hook so a subclass can supply images from another source; the adapter and
     * onPageSelected use it together with getCurrentImage.
     */
    protected int getImagesCount() {
        return imageUrls.size();
    }

    /**
     * Position indexes imageUrls directly; a subclass overriding getImagesCount should override
     * this to match.
     */
    protected ImageUrl getCurrentImage(int position) {
        return imageUrls.get(position);
    }

    /**
     * Empty hook called with the page index on every page selection, before the file id and
     * buttons are updated.
     */
    public void markReadMessage(int position) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    public void onPageSelected(final int currentPage) {
        // Every listener instance reads selectedImageUrl when the long press happens, so pages
        // created earlier with an older instance still act on the currently selected image.
        initLongPressListener();
        Log.i(TAG, "[onPageSelected]currentPage:" + currentPage);
        selectedImageUrl = getCurrentImage(currentPage);

        // 设置已读消息
        markReadMessage(currentPage);

        // file id
        if (imageAttachements != null) {
            mFileId = imageAttachements.get(currentPage).getId();
        } else {
            mFileId = selectedImageUrl.getMxFileId();
        }

        // Example: after saving image 2, swiping away and back finds it in savedList, so the
        // button comes back disabled.
        if (isSaveEnable) {
            if (savedList.contains(selectedImageUrl)) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }

        } else {
            saveButton.setEnabled(false);
            saveButton.setVisibility(View.GONE);
        }

        // A new click handler replaces the old one on each selection; it reads selectedImageUrl,
        // mFileId and loadedImage at click time.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The original is tried first; if storeImage returns false the code falls through
                // and tries the normal image instead.
                if (selectedImageUrl.isOriginal_image() &&
                        !TextUtils.isEmpty(selectedImageUrl.getOrignalUrl())) {
                    if (storeImage(selectedImageUrl.getOrignalUrl())) {
                        saveButton.setEnabled(false);
                        savedList.add(selectedImageUrl);
                        return;
                    }
                }

                if (loadedImage) {
                    // A zero file id means there is no cloud copy, so the normal image is saved
                    // without asking.
                    if (mFileId == 0) {
                        storeImage(selectedImageUrl.getNormalUrl());
                        savedList.add(selectedImageUrl);
                    } else {
                        // With a file id and cloud-drive saving shown, a two-item dialog is
                        // offered: index 0 saves to the album, index 1 opens the cloud drive app
                        // for mFileId.
                        if (WBSysUtils
                                .isDisplaySaveToCloudDiskOption(ImageDetailsActivity.this) && !isSecretResource()) {
                            List<String> items = new ArrayList<String>();
                            items.add(getResources().getString(R.string.mx_save_album));
                            items.add(getResources().getString(R.string.mx_storage_save));
                            final CharSequence[] itemsDs = items.toArray(new CharSequence[items.size()]);
                            new MXDialog.Builder(ImageDetailsActivity.this).setItems(itemsDs,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int index) {
                                            if (index == 0) {
                                                storeImage(selectedImageUrl.getNormalUrl());
                                                savedList.add(selectedImageUrl);
                                            } else {
                                                UrlAppLaunchHelper.getInstance().launchCloudDriveApp(ImageDetailsActivity.this, mFileId);
                                            }
                                        }
                                    }).setCancelable(true).show();
                        } else {
                            storeImage(selectedImageUrl.getNormalUrl());
                            savedList.add(selectedImageUrl);
                        }
                    }
                } else {
                    // The normal image is only saved after a load has finished, otherwise the user
                    // is asked to try again later.
                    WBSysUtils.toast(ImageDetailsActivity.this, getString(R.string
                    .mx_toast_img_download_not_complete_try_later), Toast.LENGTH_SHORT);
                }
            }

        });

        // 返回当前图片原图是否存在
        String orignalUrl = selectedImageUrl.getOrignalUrl();

        boolean isOriginExist = isOriginalImageFileExist(selectedImageUrl);
        MXLog.log("glide", "ImageDetailsUI#onPageSelected original image exist: {}", isOriginExist);

        // The button appears only in original mode, with a non-empty original URL that is neither
        // local nor cached.
        if (!isOriginExist && selectedImageUrl.isOriginal_image() &&
                !TextUtils.isEmpty(orignalUrl)) {
            load_org_btn.setVisibility(View.VISIBLE);


            load_org_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // currentPage is captured when this handler is created, and the lookup uses
                    // the id set in instantiateItem; if the page is no longer attached the tap
                    // does nothing.
                    FrameLayout frameLayout = viewPager.findViewById(currentPage);
                    if (null == frameLayout) {
                        return;
                    }
                    final PhotoView photoView = (PhotoView) frameLayout.getChildAt(0);
                    final ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(1);

                    preConfigPhotoView(photoView);

                    String originImageUrl = MXUrlUtils.inspectUrl(selectedImageUrl.getOrignalUrl());
                    progressBar.setVisibility(View.VISIBLE);
                    // Downloads the original into the same PhotoView with a spinner and records
                    // the result through imageLoadedCallback.
                    Glide.with(ImageDetailsActivity.this)
                            .asDrawable()
                            .listener(new LoggerRequestListener<>("SourceImage"))
                            .load(ImageLoader.checkModel(originImageUrl))
                            .apply(mOptions)
                            .into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource,
                                                            @Nullable Transition<? super Drawable> transition) {
                                    loadedImage = true;
                                    progressBar.setVisibility(View.GONE);
                                    load_org_btn.setVisibility(View.GONE);
                                    photoView.setImageDrawable(resource);
                                    imageLoadedCallback(selectedImageUrl, true);
                                }

                                // The spinner and button are hidden on failure too; selecting the
                                // page again runs onPageSelected, which shows the button again
                                // while the original is still not cached.
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    progressBar.setVisibility(View.GONE);
                                    load_org_btn.setVisibility(View.GONE);
                                    imageLoadedCallback(selectedImageUrl, true);
                                }
                            });
                }
            });
        } else {
            load_org_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the long-press handler that reads the bitmap currently shown, tries to decode a QR
     * code from it and opens the action dialog with the result.
     */
    protected void initLongPressListener() {
        mLongClickListener = new View.OnLongClickListener() {

            public boolean onLongClick(View imageView) {
                boolean isQrcodeImage = false;
                String identifyResult = null;
                try {
                    Bitmap bitmap = ImageUtil.getBitmapFromImageView(imageView, 0);
                    // A recycled bitmap ends the long press without showing any dialog.
                    if (!bitmap.isRecycled()) {
                        // 识别本地二维码图片
                        identifyResult = ZXUtil.identifyQRCodeImage(bitmap);
                        isQrcodeImage = !TextUtils.isEmpty(identifyResult);
                        showLongPressDialog(selectedImageUrl, isQrcodeImage,
                                identifyResult);
                    }
                    // Returning true consumes the long press so the click listener does not also
                    // close the activity.
                    return true;
                } catch (Exception e) {
                    MXLog.log("glide", "SubScaleImage#getImage() error {}", e);
                    showLongPressDialog(selectedImageUrl, isQrcodeImage,
                            identifyResult);
                    return true;
                }
            }
        };
    }

    /**
     * Reused across long presses and cleared each time; the dialog gets its own array copy, so
     * clearing later does not change a dialog already shown.
     */
    List<String> itemList = null;


    /**
     * Returns true when a copy ran or a download was started, false when there is no usable source
     * or an exception occurs. The target name is IMG_ plus the yyyyMMdd_HHmmss time plus .jpg in
     * the camera folder, so two saves within the same second get the same name.
     */
    public boolean storeImage(String imageUrl) {
        imageUrl = MXUrlUtils.inspectUrl(imageUrl);
        final File cacheImageFile = ImageCacheUtils.getImage(imageUrl);
        String newFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        final File newDestFile = new File(MXKit.getInstance()
                .getKitConfiguration().getCameraroot(), newFileName);
        try {
            String filePath = null;
            if (imageUrl.startsWith("file://")) {
                filePath = imageUrl.replaceFirst("file://", "");
            }
            if (filePath == null) {
                if (null == cacheImageFile || !cacheImageFile.exists()) {
                    // Not cached, so Glide downloads the URL as a file and the copy happens later
                    // in the callback.
                    Glide.with(ImageDetailsActivity.this)
                            .asFile()
                            .load(imageUrl)
                            .into(new SimpleTarget<File>() {
                                @Override
                                public void onResourceReady(@NonNull File resource,
                                                            @Nullable Transition<? super File> transition) {
                                    saveImage(resource, newDestFile);
                                }
                            });
                    // Returns true while the download is still pending, so callers mark the image
                    // saved before the copy actually runs.
                    return true;
                } else {
                    filePath = cacheImageFile.getAbsolutePath();
                }
            }

            if (filePath != null) {
                final File sourceFile = new File(filePath);
                // Missing or zero-length source files are not copied and storeImage falls through
                // to return false.
                if (sourceFile.exists() && sourceFile.length() > 0) {
                    saveImage(sourceFile, newDestFile);
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e("welbefen", e.getMessage());
            WBSysUtils.toast(ImageDetailsActivity.this, getString(R.string
                    .mx_toast_pic_save_fail), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Copies the file, then broadcasts a media scanner request for the new file so it shows up in
     * the gallery, and confirms with a toast.
     */
    private void saveImage(File sourceFile, File destFile) {
        WBSysUtils.copyFile(sourceFile, destFile);
        Intent intent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(destFile);
        intent.setData(uri);
        sendBroadcast(intent);
        WBSysUtils.toast(ImageDetailsActivity.this, R
                .string.mx_toast_pic_have_save_to_album, Toast.LENGTH_SHORT);
    }

    /**
     * original image exist:
     * 1. url startswith file://
     * 2. otherwise the original image exists in the image cache
     */
    public boolean isOriginalImageFileExist(ImageUrl imageUrl) {
        String orignialUrl = imageUrl.getOrignalUrl();
        if (!TextUtils.isEmpty(orignialUrl) && orignialUrl.startsWith("file://")) {
            return true;
        }

        if (!TextUtils.isEmpty(orignialUrl)) {
            // A relative URL gets the server host prepended before the cache lookup, for example
            // "/files/a.jpg" becomes the host followed by "/files/a.jpg".
            if (!orignialUrl.startsWith("http")) {
                orignialUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + orignialUrl;
            }
        } else {
            orignialUrl = null;
        }

        // For non-local URLs the image must be in original mode and the URL must be found by
        // ImageCacheUtils.imageExist.
        return imageUrl.isOriginal_image() && !TextUtils.isEmpty(orignialUrl) &&
                ImageCacheUtils.imageExist(orignialUrl);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onClick(View v) {
        // Attached to every PhotoView by preConfigPhotoView, so tapping an image closes the
        // viewer.
        finish();
    }

    /**
     * Album saving needs all three switches: chat file download enabled, the kit's camera-picture
     * saving option, and the launch extra read into saveToLocalEnabled.
     */
    public boolean save2AlbumEnable() {
        return MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled() && isSaveEnable && saveToLocalEnabled;
    }

    /**
     * Cloud saving needs the cloud-disk option to be shown and a non-zero file id for the selected
     * image.
     */
    public boolean save2PanEnable() {
        return WBSysUtils.isDisplaySaveToCloudDiskOption(ImageDetailsActivity.this) && mFileId != 0;
    }

    /**
     * Builds the long-press menu from the chat message behind the image and the QR result; no menu
     * appears without a signed-in user that has a current identity.
     */
    private void showLongPressDialog(final ImageUrl imageUrl, boolean isQrcode,
                                     final String identifyResult) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return;
        }
        DBStoreHelper dbStoreHelper = DBStoreHelper
                .getInstance(ImageDetailsActivity.this);
        // The message is looked up by the image's message id for the current identity; a null
        // result means the image is not tied to a stored message.
        final ConversationMessage cm = dbStoreHelper.queryMessageByID(String.valueOf(imageUrl.getMessage_id()), currentUser.getCurrentIdentity().getId());

        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<String>();
        }

        // Example: a stored message, album saving on, cloud saving off and a decoded QR code give
        // forward, collect, save to album, identify QR code.
        if (null != cm) {
            itemList.add(getString(R.string.mx_forward));
            itemList.add(getString(R.string.mx_collection));

            if (save2AlbumEnable() && save2PanEnable()) {
                itemList.add(getString(R.string.mx_save_album));
                itemList.add(getString(R.string.mx_storage_save));
            } else if (!save2AlbumEnable() && save2PanEnable()) {
                itemList.add(getString(R.string.mx_storage_save));
            } else if (save2AlbumEnable() && !save2PanEnable()) {
                itemList.add(getString(R.string.mx_save_album));
            } else if (!save2AlbumEnable() && !save2PanEnable()) {

            }

        } else {
            // Without a stored message the menu is shown only for a QR code, and then it holds
            // that single item.
            if (!isQrcode) {
                return;
            }
        }

        if (isQrcode) {
            itemList.add(getString(R.string.mx_identify_qrcode));
        }

        CharSequence[] itemTitlesDs = null;
        // Given the early returns, at least one item is always present here: two or more when a
        // message was found, otherwise exactly the QR item.
        if (itemList != null && !itemList.isEmpty()) {
            itemTitlesDs = new CharSequence[itemList
                    .size()];
            for (int i = 0; i < itemList.size(); i++) {
                itemTitlesDs[i] = itemList.get(i);
            }
        }
        final CharSequence[] itemTitles = itemTitlesDs;

        new MXDialog.Builder(ImageDetailsActivity.this).setItems(itemTitles,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // Items are matched by their title text, not by index, because which items
                        // are present and their positions change with the checks above.
                        String item = itemTitles[index].toString();
                        if (TextUtils.equals(item, getString(R.string.mx_forward))) {
                            forwardSingleMessage(cm);

                        } else if (TextUtils.equals(item,
                                getString(R.string.mx_collection))) {
                            // Collects the message through the service; the callback shows a
                            // progress dialog with the given title and text and toasts on success.
                            CollectionService service = new CollectionService();
                            service.addCollectionForConversation(imageUrl.getMessage_id(),
                                    new WBViewCallBack(ImageDetailsActivity.this, true,
                                            getResources().getString(R
                                                    .string.mx_warning_dialog_title),
                                            getResources().getString(R.string
                                                    .mx_warning_dialog_in_progress)) {
                                        @Override
                                        public void success(Object result) {
                                            WBSysUtils.toast(mContext,
                                                    R.string.mx_work_circle_message_fav, Toast.LENGTH_SHORT);
                                        }
                                    });
                        } else if (TextUtils.equals(item, getString(R.string.mx_save_album))) {

                            // Mirrors the save button: the original is tried first, then the
                            // normal image once loadedImage is true; only the original path adds
                            // to savedList here.
                            if (imageUrl.isOriginal_image() &&
                                    !TextUtils.isEmpty(imageUrl.getOrignalUrl())) {
                                if (storeImage(imageUrl.getOrignalUrl())) {
                                    savedList.add(imageUrl);
                                    return;
                                }
                            }
                            if (loadedImage) {
                                storeImage(imageUrl.getNormalUrl());
                            } else {
                                WBSysUtils.toast(ImageDetailsActivity.this, getString(R.string
                                        .mx_toast_img_download_not_complete_try_later), Toast.LENGTH_SHORT);
                            }
                        } else if (TextUtils.equals(item, getString(R.string.mx_storage_save))) {
                            // Uses mFileId, which belongs to the currently selected page.
                            UrlAppLaunchHelper.getInstance().launchCloudDriveApp(ImageDetailsActivity.this, mFileId);
                        } else if (TextUtils.equals(item, getString(R.string.mx_identify_qrcode))) {
                            // 识别二维码图片
                            boolean isValidURL = URLUtil
                                    .isValidUrl(identifyResult);

                            if (isValidURL) {
                                // Links on the server host open through ACTION_VIEW with this
                                // app's id as the browser application id; any other valid URL
                                // opens in the in-app web activity, and both close the viewer.
                                if (identifyResult.startsWith(MXKit.getInstance().getKitConfiguration().getServerHost())) {
                                    Uri uri = Uri.parse(identifyResult);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(ImageDetailsActivity.this, MXWebActivity.class);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", identifyResult);
                                    startActivity(intent);
                                    finish();
                                }

                            } else if (identifyResult.startsWith("native://")) {
                                NativeOperation nativeOperation = new NativeOperation();
                                nativeOperation.construct(identifyResult);
                                NativeOperationInvoker nativeOperationInvoker = NativeOperationInvoker
                                        .getInstance();
                                boolean handled = nativeOperationInvoker.handleNativeInvoke(
                                        ImageDetailsActivity.this, nativeOperation, null);
                                if (handled) {
                                    finish();
                                }
                            } else {
                                String url = "";
                                // isValidURL is always false on this branch, so the block always
                                // runs: a text starting with the file separator gets the server
                                // host prepended, anything else is checked as it stands.
                                if (!isValidURL) {
                                    if (identifyResult.startsWith(File.separator)) {
                                        url = MXKit.getInstance().getKitConfiguration().getServerHost()
                                                + identifyResult;
                                    } else {
                                        url = identifyResult;
                                    }
                                    isValidURL = URLUtil.isValidUrl(url);
                                }

                                if (isValidURL) {
                                    Intent intent = new Intent(ImageDetailsActivity.this, MXWebActivity.class);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // 跳转二维码扫描结果页面
                                    Intent intent = new Intent(ImageDetailsActivity.this,
                                            QRIdentifyResultActivity.class);
                                    intent.putExtra("qr_identify_result", true);
                                    intent.putExtra("result",
                                            identifyResult);
                                    startActivity(intent);
                                }
                            }

                        }
                    }
                }).setCancelable(true).show();
    }

    /**
     * Wraps one message in a list so the single and multi-message forward paths share
     * forwardMessage.
     */
    private void forwardSingleMessage(ConversationMessage cm) {
        List<ConversationMessage> originalMessages = new ArrayList<ConversationMessage>();
        originalMessages.add(cm);
        forwardMessage(originalMessages);
    }

    private void forwardMessage(
            List<ConversationMessage> originalConversationMessages) {
        // Opens the conversation picker with the value 5 under app2app_data_type and single
        // choice, passing the messages as a serializable list inside a bundle.
        Intent intent_forward = new Intent(this,
                ConversationSelecterActivity.class);
        intent_forward.putExtra("app2app_data_type", 5);
        intent_forward.putExtra("ismultichoice", false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("forward_messages",
                (Serializable) originalConversationMessages);
        intent_forward.putExtras(bundle);
        startActivity(intent_forward);
    }
}
