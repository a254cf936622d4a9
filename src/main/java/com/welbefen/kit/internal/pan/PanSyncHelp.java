/*
 * Keeps the local pan store, which is read through a content provider, in step with the server for
 * the current identity. syncPanData resolves a sync timestamp from per-identity preferences, sends
 * a GET to the PAN_SYNC interface, and passes the response to a background thread. A zero
 * timestamp or a forced sync rebuilds the table from the server's item list and removes local
 * files of uploaded entries the server no longer lists. Otherwise the deleted, added, renamed and
 * changed lists are applied, and the returned time is saved for the next call. The syncIng flag on
 * the shared instance stops overlapping syncs.
 */
package com.welbefen.kit.internal.pan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.PanService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.pan.db.PanStoreContract;
import com.welbefen.kit.internal.pan.db.PanStoreService;
import com.welbefen.kit.internal.pan.panBean.PanDetails;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one shared instance, created lazily on the first getInstance call, whose syncIng flag
 * keeps a second sync from starting while one is in flight.
 */
public class PanSyncHelp {

    private static PanSyncHelp instance;
    /**
     * Set at the start of syncPanData and cleared on the user-missing returns, at the end of
     * response handling and on HTTP failure; while it is true, further calls return at once
     * without calling the callback.
     */
    private              boolean syncIng     = false;
    /**
     * Preference key prefix with the identity id appended, e.g. identity 42 keeps its last server
     * sync time under "sync_pan_time_42".
     */
    public static final String   SYNC_TIME_KEY = "sync_pan_time";

    private PanSyncHelp() {

    }

    public static PanSyncHelp getInstance() {
        if ( instance == null ) {
            instance = new PanSyncHelp();
        }
        return instance;
    }

    /**
     * Requests the changes since the stored sync time, or everything when foreSyncFull is set or
     * the resolved time is "0", and applies them to the pan store. silent is forwarded to the
     * request and also stops failures from reaching callBack. callBack supplies the context and
     * receives the raw response on success, so it must be non-null once a current identity exists.
     */
    public void syncPanData( boolean silent, boolean foreSyncFull, final WBViewCallBack callBack ) {
        if ( syncIng ) { return; }
        syncIng = true;
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if ( currentUser == null || currentUser.getCurrentIdentity() == null ) {
            syncIng = false;
            return;
        }
        MXSharePreferenceUtils preferences = new MXSharePreferenceUtils( callBack.getContext() );
        // Starts as "0" so a forced full sync ignores the stored time. Otherwise the stored
        // per-identity time replaces it, and when that value equals the marker string, the newest
        // time level found in the local store is used instead.
        String sync_time = "0";
        if ( !foreSyncFull ) {

            sync_time = preferences.getString( SYNC_TIME_KEY + "_" + currentUser.getCurrentIdentity().getId() );
            if ( TextUtils.equals( sync_time, "NO_UNIQUE_IDENTIFIER" ) ) {
                sync_time = String.valueOf(
                    PanStoreService.getInstance( callBack.getContext() ).getMostTimeLevel() );
            }
        }
        // True when the resolved time is "0", whether forced, stored or derived from the store;
        // together with foreSyncFull it picks the full-rebuild branch in the response handler.
        final boolean fullSync = TextUtils.equals( "0", sync_time );
        RequestParams params = new RequestParams();

        params.setRequestType( MXMethod.GET );
        // The timestamp travels in the interface path; a forced sync always sends 0 so the server
        // returns the full item list.
        if ( !foreSyncFull ) {
            params.setWbinterface( MXInterface.PAN_SYNC.insertParam( sync_time ) );
        } else {
            params.setWbinterface( MXInterface.PAN_SYNC.insertParam( String.valueOf( 0 ) ) );
        }

        // Plain GET with no extra headers or upload files.
        params.setHeaders( null );
        params.setFiles( null );
        params.setSilent( silent );

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {
            @Override
            public void success( final Object obj ) {
                // Response handling runs on a new thread so the provider queries and file
                // deletions stay off the thread that delivered success; callBack.success is
                // therefore invoked from this worker thread.
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // The user is read again because it may have logged out or switched
                        // between request and response; with no identity the response is dropped
                        // and callBack is never called.
                        UserAccount threadUser = MXCacheManager.getInstance().getCurrentUser();
                        if ( threadUser == null || threadUser.getCurrentIdentity() == null ) {
                            syncIng = false;
                            return;
                        }
                        // Incremental branch: applies the four lists in the order deleted, added,
                        // renamed, changed, and each list is optional, so a fid that is deleted
                        // and re-added in one response ends up present.
                        if ( !foreSyncFull && !fullSync ) {
                            JSONObject object = (JSONObject) obj;
                            ContentResolver contentResolver = mContext.getContentResolver();

                            JSONArray deletedArray = object.getJSONArray( "deleted" );
                            JSONArray addedArray = object.getJSONArray( "added" );
                            JSONArray renamedArray = object.getJSONArray( "renamed" );
                            JSONArray changedArray = object.getJSONArray( "changed" );
                            String resultSyncTime = object.getString( "time" );
                            if ( deletedArray != null ) {
                                for ( int i = 0; i < deletedArray.size(); i++ ) {
                                    long fid = deletedArray.getLong( i );
                                    PanStoreService.getInstance( callBack.getContext() )
                                                   .deleteByFid( threadUser.getCurrentIdentity().getId(), fid );
                                }
                            }
                            // Added items are upserted: an existing row for the same identity and
                            // fid is updated in place, otherwise a new row is inserted. The cursor
                            // is closed on both paths before writing.
                            if ( addedArray != null ) {
                                for ( int i = 0; i < addedArray.size(); i++ ) {
                                    JSONObject Jitem = addedArray.getJSONObject( i );
                                    long fid = Jitem.getLong( "fid" );
                                    Cursor query = contentResolver.query(
                                        PanStoreContract.PanEntry.getPanStoreUri( mContext ),
                                        null,
                                        "current_user_id=? and fid = ?",
                                        new String[] {
                                            String.valueOf( threadUser.getCurrentIdentity().getId() ),
                                            String.valueOf( fid )
                                        },
                                        null );
                                    if ( query != null && query.moveToFirst() ) {
                                        query.close();
                                        ContentValues contentValues = PanDetails.setContentValues( Jitem, threadUser );

                                        contentResolver.update(
                                            PanStoreContract.PanEntry.getPanStoreUri( mContext ),
                                            contentValues,
                                            "fid=? and current_user_id=?",
                                            new String[] {
                                                String.valueOf( fid ),
                                                String.valueOf( threadUser.getCurrentIdentity().getId() )
                                            } );
                                    } else {
                                        if ( query != null ) {
                                            query.close();
                                        }
                                        ContentValues contentValues = PanDetails.setContentValues( Jitem, threadUser );
                                        contentResolver.insert(
                                            PanStoreContract.PanEntry.getPanStoreUri( mContext ), contentValues );
                                    }
                                }
                            }
                            // Renamed items only update existing rows; a fid with no local row
                            // changes nothing, since the update matches zero rows.
                            if ( renamedArray != null ) {
                                for ( int i = 0; i < renamedArray.size(); i++ ) {
                                    JSONObject Jitem = renamedArray.getJSONObject( i );
                                    long fid = Jitem.getLong( "fid" );

                                    ContentValues contentValues = PanDetails.setContentValues( Jitem, threadUser );
                                    contentResolver.update(
                                        PanStoreContract.PanEntry.getPanStoreUri( mContext ),
                                        contentValues,
                                        "fid=? and current_user_id=?",
                                        new String[] {
                                            String.valueOf( fid ),
                                            String.valueOf( threadUser.getCurrentIdentity().getId() )
                                        } );
                                }
                            }
                            // Changed items replace the whole row: the old row is deleted by fid,
                            // then a fresh row built from the item is inserted.
                            if ( changedArray != null ) {
                                for ( int i = 0; i < changedArray.size(); i++ ) {
                                    JSONObject Jitem = changedArray.getJSONObject( i );
                                    long fid = Jitem.getLong( "fid" );

                                    ContentValues contentValues = PanDetails.setContentValues( Jitem, threadUser );
                                    PanStoreService.getInstance( callBack.getContext() )
                                                   .deleteByFid( threadUser.getCurrentIdentity().getId(), fid );
                                    contentResolver.insert(
                                        PanStoreContract.PanEntry.getPanStoreUri( mContext ), contentValues );
                                }
                            }
                            // The server-supplied time is stored only after all lists are applied,
                            // so the next incremental sync asks for the changes since this
                            // response.
                            MXSharePreferenceUtils shareUtils =
                                new MXSharePreferenceUtils( getContext() );
                            shareUtils.saveString( SYNC_TIME_KEY + "_" + threadUser.getCurrentIdentity().getId(),
                                                   resultSyncTime );
                        } else {
                            // Full branch: the pan_store table is emptied through PanStoreService
                            // before the list from "items" is written.
                            PanStoreService.getInstance( getContext() ).clearTable( "pan_store" );
                            JSONObject object = (JSONObject) obj;
                            JSONArray items = object.getJSONArray( "items" );
                            ContentResolver contentResolver = mContext.getContentResolver();
                            //查询所有已经上传到服务器的文件
                            List<PanDetails> panDetailses = new ArrayList<PanDetails>();
                            // Collects fid, parent and name of this identity's rows whose upload
                            // status is PAN_UPLOAD_COMPLETE; they are matched against the server
                            // items below.
                            Cursor query = contentResolver.query( PanStoreContract.PanEntry.getPanStoreUri(
                                mContext ),
                                                                  null,
                                                                  "current_user_id=? and file_upload_status = ?",
                                                                  new String[] {
                                                                      String.valueOf( threadUser.getCurrentIdentity()
                                                                                                .getId() ),
                                                                      PanUploadQueue.PAN_UPLOAD_COMPLETE
                                                                  },
                                                                  null );
                            while ( query.moveToNext() ) {
                                PanDetails panDetails = new PanDetails();
                                panDetails.setFid( query.getLong( query.getColumnIndex( "fid" ) ) );
                                panDetails.setParent( query.getLong( query.getColumnIndex( "parent" ) ) );
                                panDetails.setName( query.getString( query.getColumnIndex( "name" ) ) );
                                panDetailses.add( panDetails );
                            }
                            query.close();
                            List<PanDetails> preUploadedDetails = new ArrayList<PanDetails>();
                            for ( int i = 0; i < items.size(); i++ ) {

                                JSONObject Jitem = items.getJSONObject( i );

                                long fid = Jitem.getLong( "fid" );
                                //清洗数据，是否有已下载的文件没有被同步到
                                ContentValues contentValues = PanDetails.setContentValues( Jitem, threadUser );
                                // Every row written in this branch is marked exist_status "Y", the
                                // value copyFileToPanDir filters on when it resolves folder names.
                                contentValues.put( "exist_status", "Y" );
                                boolean isExists = false;
                                // Linear scan per item, so matching costs items times uploaded
                                // rows; a match is kept in preUploadedDetails and its row is
                                // updated instead of inserted.
                                for ( PanDetails details : panDetailses ) {
                                    if ( details.getFid() == fid ) {
                                        isExists = true;
                                        preUploadedDetails.add( details );
                                        break;
                                    }
                                }
                                if ( isExists ) {
                                    contentResolver.update(
                                        PanStoreContract.PanEntry.getPanStoreUri( mContext ),
                                        contentValues,
                                        "fid=? and current_user_id=?",
                                        new String[] {
                                            String.valueOf( fid ),
                                            String.valueOf( threadUser.getCurrentIdentity().getId() )
                                        } );
                                } else {
                                    contentResolver.insert(
                                        PanStoreContract.PanEntry.getPanStoreUri( mContext ), contentValues );
                                }
                                // The current wall-clock time is saved once per item, so an empty
                                // items list saves nothing and the last write wins.
                                MXPreferenceEngine mxPreferenceEngine =
                                    MXPreferenceEngine.getInstance( getContext() );
                                mxPreferenceEngine.savePanSyncTime( threadUser.getCurrentIdentity().getId(),
                                                                    System.currentTimeMillis() );
                            }
                            //清洗删除的本地和数据库文件
                            panDetailses.removeAll( preUploadedDetails );
                            // preUploadedDetails holds the very objects taken from panDetailses,
                            // so the removal above leaves only uploaded rows that no server item
                            // matched; each of these is deleted from the store along with its
                            // local copy.
                            for ( PanDetails details : panDetailses ) {
                                contentResolver.delete(
                                    PanStoreContract.PanEntry.getPanStoreUri( mContext ),
                                    "fid=? and current_user_id=?",
                                    new String[] {
                                        String.valueOf( details.getFid() ),
                                        String.valueOf( threadUser.getCurrentIdentity().getId() )
                                    } );
                                String sdPath = new PanService().getSDPath( mContext,
                                                                            String.valueOf( details.getParent() ) );
                                String filePath;
                                // getSDPath may or may not start with a separator, and both cases
                                // yield one slash after panfiles, e.g. "/A/B" and "A/B" both give
                                // <sdcard folder>/panfiles/A/B.
                                if ( sdPath.startsWith( File.separator ) ) {
                                    filePath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/panfiles" +
                                               sdPath;
                                } else {
                                    filePath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() +
                                               "/panfiles/" + sdPath;
                                }
                                File panBase = new File( MXKit.getInstance().getKitConfiguration().getSdCardFolder() +
                                                         "/panfiles" );
                                File file = new File( filePath + File.separator + details.getName() );
                                // The file is deleted only when its canonical path lies strictly
                                // inside the panfiles folder, so a name or path containing ".."
                                // that resolves elsewhere is left alone.
                                if ( isInsideFolder( panBase, file ) && file.exists() ) {
                                    file.delete();
                                }
                            }

                        }
                        // Both branches reach this point; the raw response object is passed
                        // through and the flag is cleared afterwards.
                        callBack.success( obj );
                        syncIng = false;
                    }
                } ).start();
            }

            @Override
            public void failure( MXError error ) {
                // Silent syncs swallow failures, but the flag is still cleared so the next call
                // can run.
                if ( !silent ) {
                    callBack.failure( error );
                }
                syncIng = false;
            }
        };
        httpCallBack.setViewCallBack( callBack );
        MXHttpClientAsync clientAsync =
            new MXHttpClientAsync( httpCallBack );
        clientAsync.execute( params );

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * keeps a sibling such as "panfiles2" from matching and makes the base folder itself count as
     * outside; an IOException also counts as outside.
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
}
