/*
 * Runs and tracks pan file uploads through one shared instance. startUpload records the id with
 * progress 0 in the static uploadQueue map and hands an UploadRunnable to a pool of five threads,
 * which calls PanService.uploadFile. Its callbacks write progress into the map and forward it to
 * PanUploadProgressUpdateHelper, and they mark failures with -1. On completion they drop the id,
 * copy the source file into the panfiles tree under its folder path and record the copy's location
 * in the store. getFileUploadStatus and getUploadProgress read the same map, and the class also
 * keeps uploader objects per id and a list of finish listeners.
 */
package com.welbefen.kit.internal.pan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.core.service.PanService;
import com.welbefen.kit.internal.pan.db.PanStoreContract;
import com.welbefen.kit.internal.pan.inter.PanUploadFileFinishListener;
import com.welbefen.kit.internal.pan.object.PanUploadFinishInfo;
import com.welbefen.kit.internal.pan.utils.PanUtils;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PanUploadQueue {

    /**
     * Values of the file_upload_status column; PanSyncHelp selects rows with PAN_UPLOAD_COMPLETE
     * during a full sync.
     */
    public static final String PAN_UPLOAD_STOP     = "upload_stop";
    public static final String PAN_UPLOAD_COMPLETE = "upload_complete";
    public static final String PAN_UPLOAD_LOADING  = "uploading";
    public static final String PAN_UPLOAD_ERROR    = "upload_error";
    private static PanUploadQueue instance;
    /**
     * Static, synchronized map from file id to its uploader, filled, read and cleared only through
     * the three accessor methods below.
     */
    private static Map<String, HttpFileUploader> httpFileUploaderMap = Collections.synchronizedMap( new HashMap<String, HttpFileUploader>() );
    /**
     * Plain list filled by addUploadFinishListener and walked by callUploadFinish; nothing in this
     * class removes entries.
     */
    private        List<PanUploadFileFinishListener> uploadFileFinishListeners;

    /**
     * This map is static and shared across threads through a synchronized wrapper; callbacks ignore
     * ids that are no longer present in it.
     */
    private static Map<String, Integer> uploadQueue = Collections.synchronizedMap( new HashMap<String, Integer>() );
    /**
     * At most five uploads run at once; further startUpload calls wait in the executor's queue.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool( 5 );
    private PanUploadQueue() {
        uploadFileFinishListeners = new ArrayList<>();
    }

    public static PanUploadQueue getInstance() {
        if ( instance == null ) {
            synchronized ( PanUploadQueue.class ) {
                if ( instance == null )
                    instance = new PanUploadQueue();
            }
        }
        return instance;
    }

    /**
     * Carries the upload arguments to a pool thread. run makes one uploadFile call, and the
     * anonymous callback reuses context, parent_id, fileName and filePath for the copy on
     * completion.
     */
    static class UploadRunnable implements Runnable {

        Context context;
        long    parent_id;
        String  fileName;
        String  filePath;
        String  fileId;

        String uniqueness;

        public UploadRunnable( Context context, String fileId, long parent_id, String fileName, String filePath,
                               String uniqueness ) {
            this.context = context;
            this.parent_id = parent_id;
            this.fileName = fileName;
            this.filePath = filePath;
            this.fileId = fileId;

            this.uniqueness = uniqueness;
        }

        @Override
        public void run() {
            new PanService().uploadFile( context, fileId, parent_id, fileName, filePath, uniqueness,
                                         new HttpFileUploader.UploadCallback() {
                                             @Override
                                             public void onProgress( UploadFileWrapper uploadFileWrapper ) {
                                                 // Callbacks key on the id reported by the wrapper,
                                                 // not on the fileId field. Progress is stored so
                                                 // getUploadProgress and getFileUploadStatus see it,
                                                 // then pushed to the bound progress bar.
                                                 final String uploadedFileId = uploadFileWrapper.getUploadedFileId();
                                                 if ( !TextUtils.isEmpty( uploadedFileId ) &&
                                                      uploadQueue.containsKey( uploadedFileId ) ) {
                                                     uploadQueue.put( uploadedFileId, uploadFileWrapper.getProgress() );
                                                     PanUploadProgressUpdateHelper.getInstance()
                                                                                  .update( context,
                                                                                           uploadedFileId,
                                                                                           uploadFileWrapper.getProgress() );
                                                 }
                                             }

                                             @Override
                                             public void onComplete( UploadFileWrapper uploadFileWrapper ) {
                                                 final String uploadedFileId = uploadFileWrapper.getUploadedFileId();
                                                 if ( !TextUtils.isEmpty( uploadedFileId ) &&
                                                      uploadQueue.containsKey( uploadedFileId ) ) {
                                                     // Removing the id first makes any later callback for
                                                     // it a no-op, and getFileUploadStatus then reports
                                                     // an error if the row still says uploading. The
                                                     // copy, the bar stop and the UI refresh follow in
                                                     // that order.
                                                     uploadQueue.remove( uploadedFileId );
                                                     //处理成功 进行copy
                                                     PanUploadQueue.copyFileToPanDir( context,
                                                                                      uploadedFileId,
                                                                                      parent_id,
                                                                                      fileName,
                                                                                      filePath );
                                                     PanUploadProgressUpdateHelper.getInstance().stop( uploadedFileId );
                                                     PanUtils.PanUiChangeListener panUiChangeListener =
                                                         PanUtils.getInstance().getPanUiChangeListener();
                                                     if ( panUiChangeListener != null ) {
                                                         panUiChangeListener.refreshData();
                                                     }
                                                 }
                                             }

                                             @Override
                                             public void onFail( UploadFileWrapper uploadFileWrapper, MXError error ) {
                                                 final String uploadedFileId = uploadFileWrapper.getUploadedFileId();
                                                 if ( !TextUtils.isEmpty( uploadedFileId ) &&
                                                      uploadQueue.containsKey( uploadedFileId ) ) {
                                                     // -1 错误
                                                     uploadQueue.put( uploadedFileId, -1 );

                                                     PanUploadProgressUpdateHelper.getInstance().stop( uploadedFileId );
                                                     PanUtils.PanUiChangeListener panUiChangeListener =
                                                         PanUtils.getInstance().getPanUiChangeListener();
                                                     if ( panUiChangeListener != null ) {
                                                         panUiChangeListener.refreshData();
                                                     }
                                                 }
                                             }

                                             // Per-file completion and re-upload events are
                                             // received but not acted on.
                                             @Override
                                             public void onSingleComplete(
                                                 UploadFileWrapper uploadFileWrapper,
                                                 String fileId ) {

                                             }

                                             @Override
                                             public void onReupload( UploadFileWrapper uploadFileWrapper ) {

                                             }
                                         } );
        }
    }

    /**
     * Convenience overload that passes a null uniqueness.
     */
    public void startUpload( Context context, String fileId, long parent_id, String fileName, String filePath ) {

        startUpload( context, fileId, parent_id, fileName, filePath, null );
    }

    public void startUpload( Context context, String fileId, long parent_id, String fileName, String filePath,
                             String uniqueness ) {
        // The entry is written before the task is queued, so status queries report loading while
        // it waits for a pool thread; starting the same id again resets its progress to 0.
        uploadQueue.put( fileId, 0 );
        fixedThreadPool.execute( new UploadRunnable( context, fileId, parent_id, fileName, filePath, uniqueness ) );
    }

    /**
     * Only refines PAN_UPLOAD_LOADING, e.g. a map value of 42 keeps "uploading", while -1 or no
     * entry (never started in this process, or already completed) yields PAN_UPLOAD_ERROR. Any
     * other status is returned unchanged.
     */
    public String getFileUploadStatus( String fileId, String fileUploadStatus ) {
        if ( TextUtils.equals( fileUploadStatus, PAN_UPLOAD_LOADING ) ) {
            Integer progress = uploadQueue.get( fileId );
            if ( progress != null && progress != -1 ) { return PAN_UPLOAD_LOADING; }
            return PAN_UPLOAD_ERROR;
        }
        return fileUploadStatus;
    }

    /**
     * Returns the stored percentage, or -1 both for unknown ids and for failed uploads.
     */
    public int getUploadProgress( String fileId ) {
        Integer progress = uploadQueue.get( fileId );
        if ( progress != null ) { return progress; }
        return -1;
    }

    public void setHttpFileUploaderMap( String fileId, HttpFileUploader fileUploader ) {
        httpFileUploaderMap.put( fileId, fileUploader );
    }

    public HttpFileUploader getHttpFileUploader( String fileId ) {
        return httpFileUploaderMap.get( fileId );
    }

    public void removeHttpFileUploader( String fileId ) {
        httpFileUploaderMap.remove( fileId );
    }

    /**
     * Copies a finished upload into panfiles under the folder names of its ancestors and stores
     * the copy's absolute path on the matching row. Returns without copying when there is no
     * current identity or when the target would fall outside panfiles.
     */
    public static void copyFileToPanDir( Context context,
                                         String fileId,
                                         long parent_id,
                                         String fileName,
                                         String filePath ) {
        // The trailing slash lets ancestor names and fileName be appended directly.
        String panPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/panfiles/";
        File panBase = new File( panPath );
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if ( currentUser == null || currentUser.getCurrentIdentity() == null ) { return; }
        long parent = parent_id;
        // Each step appends the ancestor's name, so the path is built in child-to-root order, the
        // layout PanService.getSDPath gives and PanMainActivity.show looks in. For parents A→B
        // (B top) the result is "panfiles/A/B/". The walk stops early when an ancestor is missing.
        while ( parent != 0 ) {

            Cursor query = context.getContentResolver().query(
                PanStoreContract.PanEntry.getPanStoreUri( context ), null,
                "current_user_id = ? and fid = ? and exist_status = ? ",
                new String[] {
                    String.valueOf( currentUser.getCurrentIdentity().getId() ),
                    String.valueOf( parent ),
                    "Y"
                },
                null );
            // A null cursor ends the walk and keeps the path built so far.
            if ( query == null ) { break; }
            if ( query.moveToFirst() ) {
                String name = query.getString( query.getColumnIndex( "name" ) );
                panPath = panPath + name;
                panPath += File.separator;
                // The ancestor's own parent drives the next lookup, and 0 ends the walk.
                parent = query.getLong( query.getColumnIndex( "parent" ) );
            } else {
                // parent folder not found, stop walking up
                query.close();
                break;
            }

            query.close();
        }

        File dir = new File( panPath );
        File file = new File( panPath + fileName );
        // Canonical containment check: a fileName or folder name with ".." that resolves outside
        // panfiles makes the method return before any directory is created or any row is updated.
        if ( !isInsideFolder( panBase, file ) ) {
            return;
        }

        if ( !dir.exists() ) {
            dir.mkdirs();
        }
        File oriFile = new File( filePath );
        try {
            // A failed copy is logged, and the row update below still runs.
            FileUtils.copyFile( oriFile, file );
        } catch ( Exception e ) {
            MXLog.e( "mx_app_warning", e );
        }

        // The row id is the last '/'-separated segment of fileId, e.g. "a/b/17" gives "17". An id
        // with no slash is used whole, and only an id made solely of slashes splits to an empty
        // array and skips the update.
        String[] split = fileId.split( "/" );
        if ( split.length > 0 ) {
            String rowId = split[split.length - 1];
            String[] identify = new String[] {
                String.valueOf( currentUser.getCurrentIdentity().getId() ),
                rowId,
                "Y"
            };
            ContentValues contentValues = new ContentValues();
            // Only rows of this identity with that _id and exist_status "Y" get the local path.
            contentValues.put( "file_pan_local_path", file.getAbsolutePath() );
            context.getContentResolver().update( PanStoreContract.PanEntry.getPanStoreUri( context ),
                                                 contentValues,
                                                 "current_user_id = ? and _id = ? and exist_status = ? ",
                                                 identify );
        }
    }

    /**
     * Same canonical-path test as in PanSyncHelp: true only for paths strictly below base, and an
     * IOException counts as outside.
     */
    private static boolean isInsideFolder( File base, File file ) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith( basePath + File.separator );
        } catch ( IOException e ) {
            return false;
        }
    }

    /**
     * Null listeners are ignored, while duplicates are kept and would be notified twice.
     */
    public void addUploadFinishListener( PanUploadFileFinishListener listener ) {
        if ( listener != null ) {
            uploadFileFinishListeners.add( listener );
        }
    }

    /**
     * Notifies listeners in registration order on the calling thread; nothing in this class calls
     * it.
     */
    public void callUploadFinish( PanUploadFinishInfo finishInfo ) {
        for ( PanUploadFileFinishListener listener : uploadFileFinishListeners ) {
            listener.onUploadFinish( finishInfo );
        }
    }
}
