/*
 * Resolves the cache directories used for voice, video, video thumbnails and images, and loads
 * chat image messages into their bubble views. The voice directory is app-private storage from the
 * context provider, while the other three sit under the kit's configured cache root and are
 * created when first asked for. showImageMessageView loads the message thumbnail through Glide at
 * full size, then uses getImageSizeByDefault to size both the image view and its loading sibling.
 * getThumbnailUrl and getDisplayUrl derive paths from message fields; getDisplayUrl prefers an
 * image file already in the image cache over the message's own thumbnail URL.
 */
package com.welbefen.kit.internal.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.cache.ImageCacheUtils;
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.internal.core.imageloader.listener.LoggerRequestListener;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;

/**
 * Static helpers only; the private constructor throws AssertionError, so even a reflective call
 * cannot create an instance.
 */
public class ConversationCacheUtil {

    private ConversationCacheUtil() {
        throw new AssertionError();
    }

    /**
     * Context.getDir creates the "voice" directory if needed; the result is null only when
     * ContextProvider has no context.
     */
    public static String getConversationVoiceTemp() {
        Context context = ContextProvider.getContext();
        if (context != null) {
            return context.getDir("voice", Context.MODE_PRIVATE).getAbsolutePath();
        }
        return null;
    }

    /**
     * Both names are resolved inside the voice directory, and the result is File.renameTo's
     * boolean, false when the rename does not happen, for example if the old file is absent.
     */
    public static boolean reNameVoiceFile(String oldName, String newName) {
        return new File(getConversationVoiceTemp(), oldName).renameTo(new File(getConversationVoiceTemp(), newName));
    }

    /**
     * Builds "videoCache" under the cache root and creates it with mkdirs if absent; the absolute
     * path is returned whether or not mkdirs succeeded.
     */
    public static String getConversationVideoTemp() {
        File file = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot() + File.separator + "videoCache");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();

    }

    /**
     * Same pattern as the video directory, using the "videoThumbail" folder, which
     * ConversationUtils.storeBitmap writes into.
     */
    public static String getConversationVideoThumbailTemp() {
        File file = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot() + File.separator + "videoThumbail");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();

    }

    /**
     * Same pattern again for the "imageCache" folder under the cache root.
     */
    public static String getConversationPictureTemp() {
        File file = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot() + File.separator + "imageCache");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }


    /**
     * 根据消息中的缩略图地址，通过Glide加载并展示图片。
     *
     * @param context       加载图片使用的context
     * @param message       展示图片所属的消息
     * @param image_content 展示图片的控件
     * @param listener      加载图片完成后必要的回调接口
     */
    public static void showImageMessageView(final Context context, final ConversationMessage message,
                                            final ImageView image_content, final ImageLoadingListener listener) {
        // The view stays hidden until onResourceReady has sized and filled it; if loading fails it
        // is never shown.
        image_content.setVisibility(View.GONE);
        // fall back to the adapted url when the local thumbnail file is gone
        String shareUrl = MXUrlUtils.inspectUrl(message.getThumbnail_url());
        if (shareUrl.startsWith("file://") && !new File(shareUrl.replace("file://", "")).exists()) {
            shareUrl = MXUrlUtils.inspectUrl(message.getAdaptUrl());
        }
        final String url = shareUrl;
        // Target length in pixels for the longer edge of the shown image.
        final int defaultSize = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_message_pic_size);
        final Object model = ImageLoader.checkModel(url);
        Glide.with(context).asBitmap().load(model).listener(new LoggerRequestListener<Bitmap>("IMImage")).into(new ViewTarget<ImageView, Bitmap>(image_content) {
            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                // Asking for SIZE_ORIGINAL gives the bitmap's real dimensions, so the aspect ratio
                // is computed from the source rather than from the view's current size.
                cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                int[] imageSize = getImageSizeByDefault(resource, defaultSize);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageSize[0], imageSize[1]);
                // The parent must be a FrameLayout whose child at index 1 is an ImageView,
                // otherwise these casts throw; that child gets the same size as the image.
                FrameLayout parent = (FrameLayout) image_content.getParent();
                ImageView loading = (ImageView) parent.getChildAt(1);
                loading.setLayoutParams(lp);
                image_content.setLayoutParams(lp);
                image_content.setImageBitmap(resource);
                image_content.setVisibility(View.VISIBLE);
                if (listener != null) {
                    // The listener is told only about success, with null as the second argument.
                    listener.onLoadCompleted(image_content, null);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // Failure is only logged; the listener is not called and the view stays GONE.
                MXLog.log("glide", "ConversationUI#showChatImage() error");

            }
        });
    }


    /**
     * Scales the bitmap so its longer edge equals defaultSize, keeping the aspect ratio. With
     * defaultSize 200, 800x400 gives scale 0.25 and 200x100, 300x600 gives 100x200, and a small
     * 100x50 is scaled up to 200x100. A null bitmap yields 0x0, because 200/0 is float infinity
     * and infinity times 0 casts to 0.
     */
    private static int[] getImageSizeByDefault(final Bitmap loadedImage, int defaultSize) {
        int mWidth = 0;
        int mHeight = 0;
        if (loadedImage != null) {
            mWidth = loadedImage.getWidth();
            mHeight = loadedImage.getHeight();
        }
        float scale = 1.0f;
        if (mWidth >= mHeight) {
            scale = (float) defaultSize / mWidth;
        } else {
            scale = (float) defaultSize / mHeight;
        }
        int w = (int) (scale * mWidth);
        int h = (int) (scale * mHeight);
        return new int[]{w, h};
    }

    /**
     * Received images and videos drop the last path segment of open_preview_url. Other messages
     * take the folder just before the file name in download_url, so "/files/123/a.jpg" becomes
     * "/uploaded_file_versions/123/thumbnail". Null is returned when the source URL is null or
     * empty, and each URL is expected to contain "/", since lastIndexOf returning -1 makes
     * substring throw.
     */
    public static String getThumbnailUrl(ConversationMessage message) {
        String thumbnailUrl = null;
        if (message.getMessageMode().equals(ConversationMessage.Mode.RECEIVE_IMAGE) || message.getMessageMode() == ConversationMessage.Mode.RECEIVE_VIDEO) {
            String url = message.getOpen_preview_url();
            if (url != null) {
                thumbnailUrl = url.substring(0, url.lastIndexOf("/"));
            }
        } else {
            String uploadUrl = message.getDownload_url();
            if (uploadUrl != null && !uploadUrl.equals("")) {
                String strUrl = uploadUrl.substring(0, uploadUrl.lastIndexOf("/"));
                String strFolderName = strUrl.substring(strUrl.lastIndexOf("/") + 1, strUrl.length());
                thumbnailUrl = File.separator + "uploaded_file_versions" + File.separator + strFolderName
                        + File.separator + "thumbnail";
            }
        }
        return thumbnailUrl;
    }



    /**
     * Starts from thumbnail_url and replaces it with a cached file path: the original download for
     * original-image messages, otherwise the preview. If the cache reports the image but its file
     * does not exist, the result is null. Both cache keys are the server host concatenated with
     * the message field.
     */
    public static String getDisplayUrl(ConversationMessage message) {
        File file;
        String displayUrl;
        String downUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + message.getDownload_url();
        String previewUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + message.getOpen_preview_url();
        displayUrl = message.getThumbnail_url();

        // original image
        if (message.isOriginal_image() && !TextUtils.isEmpty(downUrl) && ImageCacheUtils.imageExist(downUrl)) {
            file = ImageCacheUtils.getImage(downUrl);
            if (FileUtils.exists(file)) {
                displayUrl = file.getAbsolutePath();
            } else {
                displayUrl = null;
            }
        } else {
            if (!TextUtils.isEmpty(previewUrl) && ImageCacheUtils.imageExist(previewUrl)) {
                file = ImageCacheUtils.getImage(previewUrl);
                if (FileUtils.exists(file)) {
                    displayUrl = file.getAbsolutePath();
                } else {
                    displayUrl = null;
                }
            }
        }

        if (displayUrl != null && displayUrl.startsWith("file://")) {
            displayUrl = displayUrl.replaceFirst("file://", "");
        }

        return displayUrl;
    }


}
