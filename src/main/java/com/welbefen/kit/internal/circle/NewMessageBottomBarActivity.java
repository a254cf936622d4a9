/*
 * Abstract base activity for composing a message whose bottom bar holds attachments: it gathers
 * photos, gallery images, audio, recorded or picked video and @-contacts, and uploads the files.
 * Each accepted file becomes an UploadFileWrapper appended to attachments and an inflated icon
 * view handed to the subclass through onSelectedFile. Removal comes from an icon's delete button
 * or from a preview screen's result, and the subclass is told the old index through
 * onUnSelectedFile. upLoadFileLimitSize sums video bytes so uploadAttach(boolean) can ask before
 * sending large files without Wi-Fi. It then runs WBMessageService under a progress dialog and
 * ends in uploadAttachSuccess with the collected file ids.
 */
package com.welbefen.kit.internal.circle;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.internal.im.util.AdjustLayoutByKeyBoard;
import com.welbefen.kit.internal.takephoto.app.TakePhotoActivity;
import com.welbefen.kit.internal.takephoto.model.TImage;
import com.welbefen.kit.internal.takephoto.model.TResult;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.widget.FullScreenProgressDialog;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the bar views and contact handling through the abstract callbacks below, while
 * this class owns the attachment list and the upload.
 */
public abstract class NewMessageBottomBarActivity extends TakePhotoActivity implements NewMessageBottomBarListener {

  /**
   * Extra key that tells the video preview which entry of attachments it shows, as an index taken
   * when the icon is clicked.
   */
  public static final String INTENT_KEY_FILE_INDEX = "INTENT_KEY_FILE_INDEX";
  /**
   * Extra key read from a preview's result; -1 or absent means nothing was removed.
   */
  public static final String IMAGE_REMOVE_POSITION = "IMAGE_REMOVE_POSITION";
  public static final String INTENT_KEY_CANCELABLE = "INTENT_KEY_CANCELABLE";
  /**
   * Ordered list of every pending attachment, of any type; positions here are the indexes reported
   * to onUnSelectedFile, so subclass views must be kept in the same order.
   */
  protected List<UploadFileWrapper> attachments = new ArrayList<UploadFileWrapper>();

  /**
   * Image-only subset of attachments, rebuilt each time an image preview opens, so the removal
   * position returned by that preview can be mapped back to an entry of attachments.
   */
  protected List<UploadFileWrapper> imageAttachments = new ArrayList<UploadFileWrapper>();
  protected NewMessageBottomBar newMessageBottomBar;
  /**
   * Created in onCreate; it performs the upload and is stopped when the progress dialog is
   * cancelled.
   */
  private WBMessageService service;
  private FullScreenProgressDialog progressDialog;
  /**
   * Files already on the server; each one's id is added to the result ids by uploadAttachSuccess,
   * with no upload of its own.
   */
  private ArrayList<FilePO> selectedFiles = new ArrayList<FilePO>();
  /**
   * Running total in bytes of the video attachments. The video cases add to it and the delete
   * button subtracts from it, e.g. 30 MB plus 20 MB is 50 MB, and deleting the 20 MB clip leaves
   * 30 MB.
   */
  private long upLoadFileLimitSize = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before any upload, because uploadAttach uses the service without a null check.
    service = new WBMessageService();
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    // Each setContentView overload attaches the keyboard layout helper after the content is set,
    // so a subclass gets it whichever overload it calls.
    AdjustLayoutByKeyBoard.assistActivity(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    AdjustLayoutByKeyBoard.assistActivity(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    AdjustLayoutByKeyBoard.assistActivity(this);
  }

  @Override
  public abstract void onSelectedContact(List<WBPersonPO> contacts);

  /**
   * Called on the main thread for each upload progress report, with the file whose progress
   * changed.
   */
  public abstract void updateFileProgress(UploadFileWrapper uploadFileWrapper);

  @Override
  public abstract void onSelectedFile(View view);

  public abstract void updateFileComplete();

  /**
   * Receives the index the removed entry had in attachments before it was removed, so the subclass
   * can drop the view at that slot.
   */
  public abstract void onUnSelectedFile(int position);

  @Override
  public void takeSuccess(TResult result) {
    super.takeSuccess(result);
    // Only the first returned image is attached, even if the result holds several.
    ArrayList<TImage> images = result.getImages();
    if (images != null && !images.isEmpty()) {
      String imagePath = images.get(0).getOriginalPath();
      handleCapture(imagePath);
    }

  }

  /**
   * Click listener for an icon's delete button, bound to one wrapper so removal works no matter
   * how the list has shifted since the icon was made.
   */
  public class OnAttachementDeleteClickListener implements View.OnClickListener {
    private UploadFileWrapper fileInfo;

    public OnAttachementDeleteClickListener(UploadFileWrapper fileInfo) {
      this.fileInfo = fileInfo;
    }

    @Override
    public void onClick(View v) {
      // The index is read before removal, because afterwards indexOf would no longer find the
      // entry.
      int position = attachments.indexOf(fileInfo);
      attachments.remove(fileInfo);
      onUnSelectedFile(position);
      // Only video entries count toward the size total, matching the additions made in the video
      // cases.
      if (fileInfo.getUploadFile() != null && fileInfo.getUploadFile().getFileType() == FileType.VIDEO) {
        upLoadFileLimitSize -= fileInfo.getFileLength();
      }
    }
  }

  private void handleCapture(final String imagePath) {
    // A non-zero result means the file is rejected; the toast fills the maximum upload size into
    // the format string and nothing is attached.
    if (WBSysUtils.checkAttachementSize(this, imagePath) != 0) {
      int maxUploadSize = WBSysUtils.uploadFileMaxSize();
      WBSysUtils.toast(this, String.format(getResources().getString(R.string.mx_attachement_oversize), maxUploadSize), Toast.LENGTH_SHORT, true);
      return;
    }

    // The photo is decoded, rotated by the degree ImageUtil reports for the file and written back
    // over the same path, so the file that is uploaded is the rotated one.
    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
    int degree = ImageUtil.getBitmapDegree(imagePath);
    Bitmap rotatedBitmap = ImageUtil.rotateBitmapByDegree(bitmap, degree);
    ImageUtil.compressBmpToFile(rotatedBitmap, imagePath);

    File file = new File(imagePath);
    final UploadFile uploadFile = new UploadFile(file);
    // The upload name is the current time in milliseconds plus the source extension with its dot,
    // e.g. a path ending "a.jpg" at time 12345 gives "12345.jpg".
    uploadFile.setFileName(System.currentTimeMillis() + imagePath.substring(imagePath.lastIndexOf(".")));
    uploadFile.setFileType(FileType.IMAGE);
    uploadFile.setImageUris("file://" + imagePath);
    uploadFile.setImageThumbnailUris("file://" + imagePath);
    final UploadFileWrapper upload = new UploadFileWrapper(uploadFile);
    attachments.add(upload);
    final RelativeLayout attachLayout = (RelativeLayout) LayoutInflater.from(NewMessageBottomBarActivity.this).inflate(R.layout.mx_comm_draft_attach_icon, null);
    final ImageView image = (ImageView) attachLayout.findViewById(R.id.attach_icon);
    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent picOpenIntent = new Intent(NewMessageBottomBarActivity.this, ImageDetailsActivity.class);
        // The image subset is rebuilt at click time so the preview and the later removal in case
        // 11 use the same list.
        imageAttachments = getImageAttachments(attachments);
        ArrayList<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
        String currentClickImagePath = "file://" + imagePath;
        // generateImageUrlsForWorkMessage fills imageUrls and returns the position of the clicked
        // image within it.
        picOpenIntent.putExtra("image_position", generateImageUrlsForWorkMessage(imageAttachments, currentClickImagePath, imageUrls));
        picOpenIntent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
        picOpenIntent.putExtra("image_urls",
            imageUrls);
        picOpenIntent.putExtra(NewMessageBottomBarActivity.INTENT_KEY_CANCELABLE, true);
        // Request code 11 sends the preview's removal result to case 11 of onActivityResult.
        startActivityForResult(picOpenIntent, 11);
      }
    });
    ImageView del = (ImageView) attachLayout.findViewById(R.id.del_btn);
    OnAttachementDeleteClickListener deleteListener = new OnAttachementDeleteClickListener(upload);
    del.setOnClickListener(deleteListener);

    BitmapFactory.Options options = new BitmapFactory.Options();
    // A sample size of 8 decodes at one eighth of the width and height, e.g. 4000x3000 becomes
    // 500x375, which is enough for the icon and uses about 1/64 of the memory.
    options.inSampleSize = 8;
    Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
    image.setImageBitmap(bmp);
    onSelectedFile(attachLayout);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  protected void onActivityResult(final int requestCode, int resultCode, final Intent returenIntent) {
    super.onActivityResult(requestCode, resultCode, returenIntent);
    // Every case reads extras or data from the intent, so a null intent ends handling here.
    if (returenIntent == null) {
      return;
    }

    // Shared loader for the gallery and recorded-video icons.
    final ImageLoader imageLoader = ImageLoader.getInstance();
    switch (requestCode) {
      case Constant.IMAGE_PIC: {
        // Paths chosen in the image picker; the flag says whether the user asked to send
        // originals.
        String[] allPath = returenIntent.getStringArrayExtra("all_path");
        boolean isOriginalImg = returenIntent.getBooleanExtra("IS_ORIGN_IMAGE_ENABLE", false);
        for (int i = 0; i < allPath.length; i++) {
          final String filePath = allPath[i];
          // Null or blank paths are skipped and the loop goes on with the next one.
          if (filePath == null || "".equals(filePath.trim())) {
            continue;
          }

          // Without the original flag a reduced copy from prepareSmallBitmap is uploaded instead
          // of the source; if that returns null the image is dropped without a message.
          String smallImgPath = null;
          if (!isOriginalImg) {
            smallImgPath = WBSysUtils.prepareSmallBitmap(filePath);
          } else {
            smallImgPath = filePath;
          }
          if (smallImgPath != null) {
            // An oversize image is skipped with a toast, while the rest of the selection is still
            // processed.
            if (WBSysUtils.checkAttachementSize(this, smallImgPath) != 0) {
              int maxUploadSize = WBSysUtils.uploadFileMaxSize();
              WBSysUtils.toast(this, String.format(getResources().getString(R.string.mx_attachement_oversize), maxUploadSize), Toast.LENGTH_SHORT, true);
              continue;
            }
            // Rotation and recompression touch only the reduced copy, so an original chosen by the
            // user is sent unchanged.
            if (!isOriginalImg) {
              Bitmap bitmap = BitmapFactory.decodeFile(smallImgPath);
              int degree = ImageUtil.getBitmapDegree(smallImgPath);
              Bitmap rotatedBitmap = ImageUtil.rotateBitmapByDegree(bitmap, degree);
              ImageUtil.compressBmpToFile(rotatedBitmap, smallImgPath);
            }

            File file = new File(smallImgPath);
            final UploadFile uploadFile = new UploadFile(file);
            uploadFile.setOriginal_image(isOriginalImg);
            // A path with no dot gets a name made only of the timestamp, since taking the
            // substring at -1 would throw.
            int index = filePath.lastIndexOf(".");
            if (index == -1) {
              uploadFile.setFileName(String.valueOf(System.currentTimeMillis()));
            } else {
              uploadFile.setFileName(System.currentTimeMillis() + filePath.substring(filePath.lastIndexOf(".")));
            }
            uploadFile.setFileType(FileType.IMAGE);
            // Preview URIs point at the picked source path, not the reduced copy, which is why the
            // click handler matches on filePath.
            uploadFile.setImageUris("file://" + allPath[i]);
            uploadFile.setImageThumbnailUris("file://" + allPath[i]);
            final UploadFileWrapper upload = new UploadFileWrapper(uploadFile);
            attachments.add(upload);
            final RelativeLayout attachLayout = (RelativeLayout) LayoutInflater.from(NewMessageBottomBarActivity.this).inflate(R.layout.mx_comm_draft_attach_icon, null);
            final ImageView image = (ImageView) attachLayout.findViewById(R.id.attach_icon);
            imageLoader.displayImage("file://" + filePath, image, Constant.GALLERY_OPTIONS);
            image.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent picOpenIntent = new Intent(NewMessageBottomBarActivity.this, ImageDetailsActivity.class);
                imageAttachments = getImageAttachments(attachments);
                ArrayList<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
                String currentClickImagePath = "file://" + filePath;
                picOpenIntent.putExtra("image_position", generateImageUrlsForWorkMessage(imageAttachments, currentClickImagePath, imageUrls));
                picOpenIntent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
                picOpenIntent.putExtra("image_urls",
                    imageUrls);
                picOpenIntent.putExtra(NewMessageBottomBarActivity.INTENT_KEY_CANCELABLE, true);

                startActivityForResult(picOpenIntent, 11);
              }
            });
            ImageView del = (ImageView) attachLayout.findViewById(R.id.del_btn);
            OnAttachementDeleteClickListener deleteListener = new OnAttachementDeleteClickListener(upload);
            del.setOnClickListener(deleteListener);
            onSelectedFile(attachLayout);
          }
        }

        break;
      }
      // Both audio request codes share one handler that turns the returned URI into a file path.
      case Constant.AUDIO_CAPTURE:
      case Constant.AUDIO_PIC: {
        Uri uri = returenIntent.getData();
        if (uri != null) {
          String path = uri.toString();
          if (path.startsWith("content:")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
              // For a content URI the path is read from the second column of the first row of a
              // full-projection query; if no row comes back, the URI string itself is used as the
              // path.
              path = cursor.getString(1);
              cursor.close();
            }
          } else if (path.startsWith("file://")) {
            path = Uri.decode(path.replace("file://", ""));
          }

          File file = new File(path);
          // A missing file ends handling without any message.
          if (!file.exists()) {
            return;
          }
          if (WBSysUtils.checkAttachementSize(this, path) != 0) {
            int maxUploadSize = WBSysUtils.uploadFileMaxSize();
            WBSysUtils.toast(this, String.format(getResources().getString(R.string.mx_attachement_oversize), maxUploadSize), Toast.LENGTH_SHORT, true);
            return;
          }

          final UploadFile uploadFile = new UploadFile(file);
          uploadFile.setFileName(System.currentTimeMillis() + path.substring(path.lastIndexOf(".")));
          uploadFile.setFileType(FileType.AUDIO);

          final UploadFileWrapper upload = new UploadFileWrapper(uploadFile);
          attachments.add(upload);
          final RelativeLayout attachLayout = (RelativeLayout) LayoutInflater.from(NewMessageBottomBarActivity.this).inflate(R.layout.mx_comm_draft_attach_icon, null);
          ImageView image = (ImageView) attachLayout.findViewById(R.id.attach_icon);
          // Audio gets a fixed icon and, unlike images and video, no preview on click.
          image.setImageResource(R.drawable.mx_audio_icon);
          ImageView del = (ImageView) attachLayout.findViewById(R.id.del_btn);
          OnAttachementDeleteClickListener deleteListener = new OnAttachementDeleteClickListener(upload);
          del.setOnClickListener(deleteListener);
          onSelectedFile(attachLayout);

        }
        break;
      }
      case Constant.ADD_AT: {
        // Contacts chosen in the picker are passed straight to the subclass.
        ContactsResult result = (ContactsResult) returenIntent.getSerializableExtra("result_for_choice");

        onSelectedContact(result.getPersonResult());
        break;
      }

      case Constant.VIDEO_CAPTURE: {
        // The recorder returns the video path and a separate thumbnail image path as extras.
        final String filePath = returenIntent.getStringExtra("send_file_path");
        if (filePath != null) {
          if (WBSysUtils.checkAttachementSize(this, filePath) != 0) {
            int maxUploadSize = WBSysUtils.uploadFileMaxSize();
            WBSysUtils.toast(this, String.format(getResources().getString(R.string.mx_attachement_oversize), maxUploadSize), Toast.LENGTH_SHORT, true);
            return;
          }
          final String imgPath = returenIntent.getStringExtra("thumbail_path");
          final UploadFile file = new UploadFile(new File(filePath));
          file.setFileName(System.currentTimeMillis() + filePath.substring(filePath.lastIndexOf(".")));
          file.setFileType(FileType.VIDEO);
          file.setImageUris("file://" + filePath);
          file.setImageThumbnailUris("file://" + imgPath);
          final UploadFileWrapper upload = new UploadFileWrapper(file);
          // The video's length is added to the size total that uploadAttach compares against the
          // configured limit.
          upLoadFileLimitSize += upload.getFileLength();
          attachments.add(upload);
          final RelativeLayout attachLayout = (RelativeLayout) LayoutInflater.from(NewMessageBottomBarActivity.this).inflate(R.layout.mx_comm_draft_attach_icon, null);
          final ImageView image = (ImageView) attachLayout.findViewById(R.id.attach_icon);
          imageLoader.displayImage("file://" + imgPath, image);
          image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent videoIntent = new Intent(NewMessageBottomBarActivity.this, ConversationMessageRecordPreviewActivity.class);
              videoIntent.putExtra("previewFilePath", filePath);
              videoIntent.putExtra(INTENT_KEY_CANCELABLE, true);
              // The index is looked up when the icon is clicked, so deletions made after the icon
              // was created are already accounted for.
              videoIntent.putExtra(INTENT_KEY_FILE_INDEX, attachments.indexOf(upload));
              startActivityForResult(videoIntent, 12);
            }
          });
          ImageView del = (ImageView) attachLayout.findViewById(R.id.del_btn);
          OnAttachementDeleteClickListener deleteListener = new OnAttachementDeleteClickListener(upload);
          del.setOnClickListener(deleteListener);
          onSelectedFile(attachLayout);

        }
        break;
      }

      case Constant.VIDEO_PIC: {
        String[] allPath = returenIntent.getStringArrayExtra("all_path");
        // Each picked path is wrapped in a file URI and then resolved back to a filesystem path by
        // the branches below.
        for (String path : allPath) {
          Uri uri = Uri.fromFile(new File(path));
          if (uri != null) {
            String filePath = null;
            final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

            // Document URIs are resolved by provider authority; a URI built by Uri.fromFile has
            // the file scheme and resolves through uri.getPath().
            if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) {
              // ExternalStorageProvider
              if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form "type:relative", e.g. "primary:Movies/x.mp4", which
                // maps to the configured storage folder plus "/Movies/x.mp4"; other volume types
                // leave the path null.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                  filePath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/" + split[1];
                }


              }
              // DownloadsProvider
              else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {

                final String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id is parsed as a long and appended to the public
                // downloads content URI before the _data lookup.
                final Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                filePath = getDataColumn(this, contentUri, null, null);
              }
              // MediaProvider
              else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The media document id is split on ":" and its second part is used as the row _id
                // in the external video table.
                final String[] split = docId.split(":");

                Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;


                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                    split[1]
                };

                filePath = getDataColumn(this, contentUri, selection, selectionArgs);
              }
            } // MediaStore (and general)
            else if ("content".equalsIgnoreCase(uri.getScheme())) {
              filePath = getDataColumn(this, uri, null, null);
            }
            // File
            else if ("file".equalsIgnoreCase(uri.getScheme())) {
              filePath = uri.getPath();
            }

            Bitmap bitmap = null;
            if (filePath != null && !"".equals(filePath)) {
              // An oversize video returns from the whole handler, so later paths in the same
              // selection are not attached.
              if (WBSysUtils.checkAttachementSize(this, filePath) != 0) {
                int maxUploadSize = WBSysUtils.uploadFileMaxSize();
                WBSysUtils.toast(this, String.format(getResources().getString(R.string.mx_attachement_oversize), maxUploadSize), Toast.LENGTH_SHORT, true);
                return;
              }
              // The thumbnail also checks that the file is readable: if the path could not be
              // resolved or decoding fails, bitmap stays null and the toast below ends handling.
              bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);

            }

            if (bitmap == null) {
              WBSysUtils.toast(this, getString(R.string.mx_toast_video_read_fail_send_fail), Toast.LENGTH_SHORT);
              return;
            }

            final UploadFile file = new UploadFile(new File(filePath));
            file.setFileName(System.currentTimeMillis() + filePath.substring(filePath.lastIndexOf(".")));
            file.setFileType(FileType.VIDEO);

            final UploadFileWrapper upload = new UploadFileWrapper(file);
            upLoadFileLimitSize += upload.getFileLength();
            attachments.add(upload);
            final RelativeLayout attachLayout = (RelativeLayout) LayoutInflater.from(NewMessageBottomBarActivity.this).inflate(R.layout.mx_comm_draft_attach_icon, null);
            final ImageView image = (ImageView) attachLayout.findViewById(R.id.attach_icon);
            // Copied into a final variable so the click listener can capture it.
            final String videoPath = filePath;
            image.setImageBitmap(bitmap);
            image.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent videoIntent = new Intent(NewMessageBottomBarActivity.this, ConversationMessageRecordPreviewActivity.class);
                videoIntent.putExtra("previewFilePath", videoPath);
                videoIntent.putExtra(INTENT_KEY_CANCELABLE, true);
                videoIntent.putExtra(INTENT_KEY_FILE_INDEX, attachments.indexOf(upload));
                startActivityForResult(videoIntent, 12);
              }
            });
            ImageView del = (ImageView) attachLayout.findViewById(R.id.del_btn);
            OnAttachementDeleteClickListener deleteListener = new OnAttachementDeleteClickListener(upload);
            del.setOnClickListener(deleteListener);
            onSelectedFile(attachLayout);
          }
        }
        break;
      }
      case 11: {
        // In case 11 the position refers to the imageAttachments snapshot taken when the preview
        // opened, so it is turned into an index in attachments before removing.
        int position = returenIntent.getIntExtra(IMAGE_REMOVE_POSITION, -1);
        if (position != -1) {
          UploadFileWrapper wrapper = imageAttachments.get(position);
          int indexOfAttachments = attachments.indexOf(wrapper);
          attachments.remove(wrapper);
          imageAttachments.remove(wrapper);
          onUnSelectedFile(indexOfAttachments);
        }
        break;
      }
      case 12: {
        int position = returenIntent.getIntExtra(IMAGE_REMOVE_POSITION, -1);
        if (position != -1) {
          // In case 12 the position is used directly as an index into attachments.
          attachments.remove(position);
          onUnSelectedFile(position);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Queries only the _data column and returns its value from the first row, or null when the
   * cursor is null or empty; the cursor is closed in every case.
   */
  private String getDataColumn(Context context, Uri uri, String selection,
      String[] selectionArgs) {
    Cursor cursor = null;
    final String column = "_data";
    final String[] projection = {
        column
    };
    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
          null);
      if (cursor != null && cursor.moveToFirst()) {
        final int column_index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(column_index);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  protected ArrayList<String> addPrefixForImage(ArrayList<String> imageList) {
    ArrayList<String> imageListWithPrefix = new ArrayList<String>();
    for (String imagePath : imageList) {
      imagePath = "file://" + imagePath;
      imageListWithPrefix.add(imagePath);
    }
    return imageListWithPrefix;
  }

  /**
   * When the flag is true, or there is nothing to upload, it goes straight to uploadAttachSuccess,
   * whose list then holds only the selectedFiles ids.
   */
  public void uploadAttach(final boolean uploadTodayNote) {
    final ArrayList<String> filesIds = new ArrayList<String>();
    if (uploadTodayNote || attachments == null || attachments.size() <= 0) {
      uploadAttachSuccess(filesIds);
      return;
    }
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiNetWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    // With no network the user gets a toast and nothing is uploaded or reported.
    boolean isNetWork = WBSysUtils.isNetworkConnected(this);
    if (!isNetWork) {
      WBSysUtils.toast(this, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
      return;
    }
    boolean isWifiConnected = false;
    // Wi-Fi counts only if it is both available and in the CONNECTED state.
    if (wifiNetWorkInfo.isAvailable() && wifiNetWorkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
      isWifiConnected = true;
    }
    // The limit comes from configuration and is parsed as an int; when it is empty the limit is 0,
    // so any video bytes off Wi-Fi trigger the confirmation.
    String fileSizeLimit = ResourceUtil.getConfString(this, "mx_down_file_size_limit");
    long uploadFileLimit = 0;
    if (!TextUtils.isEmpty(fileSizeLimit)) {
      uploadFileLimit = Integer.parseInt(fileSizeLimit);
    }
    // Example: a limit of 10485760 and 20 MB of video on mobile data shows the dialog; confirming
    // starts the upload, and the other button has no listener.
    if (!isWifiConnected && upLoadFileLimitSize > uploadFileLimit) {
      Resources resources = getResources();
      WBSysUtils.showSystemDialog(this, resources.getString(R.string.mx_system_tip), resources.getString(R.string.mx_file_to_server_no_wifi_confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          uploadAttach(filesIds);
        }
      }, null, true);

    } else {
      uploadAttach(filesIds);
    }

  }

  private void uploadAttach(final ArrayList<String> filesIds) {
    // The dialog runs from 0 to 100, ignores back presses, and its cancel action is the only way
    // to stop the service.
    progressDialog = new FullScreenProgressDialog(this, R.style.dialog);
    progressDialog.setMax(100);
    progressDialog.setCancelable(false);
    progressDialog.show();
    progressDialog.setOnUploadCancelListener(new FullScreenProgressDialog.OnUploadCancelListener() {
      @Override
      public void onCancel() {
        progressDialog.dismiss();
        service.stopUpload();
      }
    });
    // Status comes from how far each file has been sent: an entry at index 0 is marked not
    // started, a partly sent one is marked uploading, and a fully sent one keeps its status.
    for (int i = 0; i < attachments.size(); i++) {
      if (attachments.get(i).getStartIndex() == 0) {
        attachments.get(i).updateStatus(UploadFileWrapper.UPLOAD_STATUS_NOT_START);
      } else if (attachments.get(i).getStartIndex() < attachments.get(i).getFileLength()) {
        attachments.get(i).updateStatus(UploadFileWrapper.UPLOAD_STATUS_UPLOADING);
      }
    }
    service.uploadAttachments(this, attachments, new HttpFileUploader.UploadUiCallback() {

      @Override
      public void onProgress(final UploadFileWrapper file, final int globalProgress,
          final String indicator) {
        // Progress and failure are posted to the main looper because the dialog and the subclass
        // views are touched here.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            updateFileProgress(file);
            progressDialog.setProgress(globalProgress);
            progressDialog.setIndicator(indicator);
          }
        });
      }

      @Override
      public void onFail(UploadFileWrapper file, final MXError error) {
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            WBSysUtils.toast(NewMessageBottomBarActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
            // On failure the dialog closes and uploadAttachSuccess is not called.
            progressDialog.dismiss();
          }
        });
      }

      @Override
      public void onComplete(ArrayList<String> extrasFilesIds, List<UploadFileWrapper> attachmentFiles) {
        // onComplete is handled without posting, so it runs on whichever thread the uploader calls
        // it from.
        filesIds.addAll(extrasFilesIds);
        progressDialog.dismiss();
        uploadAttachSuccess(filesIds);
      }
    });
  }

  /**
   * Appends each pre-uploaded file as "uploaded_file:" plus its id, e.g. id 7 becomes
   * "uploaded_file:7", to the ids gathered so far.
   */
  public void uploadAttachSuccess(ArrayList<String> filesIds) {
    for (FilePO file : selectedFiles) {
      filesIds.add("uploaded_file:" + String.valueOf(file.getId()));
    }
  }

  /**
   * Keeps list order, so positions in the result line up with the image preview list.
   */
  protected List<UploadFileWrapper> getImageAttachments(List<UploadFileWrapper> attachments) {
    List<UploadFileWrapper> imageAttachments = new ArrayList<UploadFileWrapper>();
    for (UploadFileWrapper uploadFileWrapper : attachments) {
      if (uploadFileWrapper.getUploadFile().getFileType() == FileType.IMAGE) {
        imageAttachments.add(uploadFileWrapper);
      }
    }
    return imageAttachments;
  }

  /**
   * For each image, thumbnailUrl is set to the full image URI and normalUrl to the thumbnail URI,
   * or to the full URI when there is no thumbnail. The clicked image is found by comparing its
   * thumbnail URI with currentImage; with three images and the third clicked, this returns 2, and
   * it returns 0 when nothing matches.
   */
  protected int generateImageUrlsForWorkMessage(List<UploadFileWrapper> imageAttachments, String currentImage, ArrayList<ImageUrl> imageUrls) {
    //遍历图片类型的attachment
    int clickImageIndex = 0;
    if (imageAttachments != null && !imageAttachments.isEmpty()) {
      for (int i = 0; i < imageAttachments.size(); i++) {
        UploadFileWrapper uploadFileWrapper = imageAttachments.get(i);
        UploadFile uploadFile = uploadFileWrapper.getUploadFile();
        if (uploadFile.getFileType() == FileType.IMAGE) {
          ImageUrl imageUrl = new ImageUrl();
          String thumbnilImageUrl = uploadFile.getImageThumbnailUris();//预览
          String normalImageUrl = uploadFile.getImageUris();//原图
          //缩略图类型
          imageUrl.setThumbnailUrl(normalImageUrl);
          if (thumbnilImageUrl == null || "".equals(thumbnilImageUrl)) {
            imageUrl.setNormalUrl(normalImageUrl);
          } else {
            imageUrl.setNormalUrl(thumbnilImageUrl);
            if (thumbnilImageUrl.equals(currentImage)) {
              clickImageIndex = i;
            }
          }
          imageUrls.add(imageUrl);
        }
      }
    }
    return clickImageIndex;
  }


  /**
   * Returns the live list, so changes made by callers also change what gets uploaded.
   */
  public List<UploadFileWrapper> getAttachments() {
    return attachments;
  }
}
