/*
 * Runs content-provider queries for pan folder rows on a background thread and hands the cursor,
 * or a built path string, to the UI wrapped in a PanQueryResult. When queryDetail is set, its
 * query model picks one of several queries: listing a folder, stepping back to a parent level,
 * searching by name, or walking up to build a path. Any other model, or a null queryDetail, runs
 * the plain query held in mUri, mProjection, mSelection, mSelectionArgs and mSortOrder.
 * deliverResult, onCanceled and onReset share mPanQueryResult and close each cursor that is
 * replaced or dropped. Cursors are registered with mObserver so that provider changes trigger a
 * new load.
 */
package com.welbefen.kit.internal.pan;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welbefen.kit.internal.pan.object.PanQueryDetail;
import com.welbefen.kit.internal.pan.object.PanQueryResult;

public class PanDataLoader extends AsyncTaskLoader<PanQueryResult> {
    /**
     * Registered on each returned cursor; when the provider reports a change, the Loader base
     * class either forces a reload right away or marks the content changed, so the next
     * onStartLoading sees it through takeContentChanged.
     */
    final Loader<PanQueryResult>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    /**
     * 请参考 {@link android.content.ContentResolver#query(Uri, String[], String, String[], String) 文档}中的 Uri 参数部分
     */
    Uri mUri;
    /**
     * 请参考 {@link android.content.ContentResolver#query(Uri, String[], String, String[], String) 文档}中的 projection 参数部分
     */
    String[] mProjection;
    /**
     * 请参考 {@link android.content.ContentResolver#query(Uri, String[], String, String[], String) 文档}中的 selection 参数部分
     */
    String mSelection;
    /**
     * 请参考 {@link android.content.ContentResolver#query(Uri, String[], String, String[], String) 文档}中的 selectionArgs 参数部分
     */
    String[] mSelectionArgs;
    /**
     * 请参考 {@link android.content.ContentResolver#query(Uri, String[], String, String[], String) 文档}中的 sortOrder 参数部分
     */
    String mSortOrder;
    /**
     * Last result stored by deliverResult, held by the loader; its cursor is closed when a newer
     * result replaces it or on reset.
     */
    PanQueryResult mPanQueryResult;
    /**
     * Non-null only while loadInBackground is querying; every read and write sits inside
     * synchronized(this), which it shares with cancelLoadInBackground.
     */
    CancellationSignal mCancellationSignal;

    @RequiresApi(api = android.os.Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public PanQueryResult loadInBackground() {
        // The cancel check and the signal creation share one lock, so a concurrent
        // cancelLoadInBackground either sees the new signal and cancels it, or has already marked
        // the load canceled and this throws.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        try {
            // A null queryDetail skips every model and runs the plain query from the loader's
            // fields.
            if (queryDetail != null) {
                //查询类型为群组
                Cursor panCursor = null;
                // The forward model lists the children of getParent_id. A group query keeps only
                // type "group" rows, and any other query keeps only non-group rows. Both use the
                // same four args.
                if (queryDetail.getQueryModel() == PanQueryDetail.QUERY_MODEL_FORWARD) {
                    String selection = null;
                    String selectionAargs[] = null;
                    if (queryDetail.isGroup()) {
                        selection = "current_user_id = ? and parent = ? and exist_status = ? and type = ? ";
                    } else {
                        selection = "current_user_id = ? and parent = ? and exist_status = ? and type != ? ";
                    }
                    selectionAargs = new String[]{String.valueOf(queryDetail.getCurrentUserId()),
                            String.valueOf(queryDetail.getParent_id()), "Y", "group"};
                    // Passing mCancellationSignal lets cancelLoadInBackground abort this query,
                    // which then throws OperationCanceledException.
                    panCursor = getContext().getContentResolver().query(
                            mUri,
                            null,
                            selection,
                            selectionAargs, null, mCancellationSignal
                    );
                    if (panCursor != null) {
                        try {
                            // getCount fills the cursor window here on the background thread
                            // rather than later on the UI thread; if it or the registration
                            // throws, the cursor is closed before rethrowing so it is not leaked.
                            panCursor.getCount();
                            panCursor.registerContentObserver(mObserver);
                        } catch (RuntimeException ex) {
                            panCursor.close();
                            throw ex;
                        }
                    }
                    //包含群组数据
                    return new PanQueryResult(panCursor, queryDetail.getTitle(), queryDetail.getParent_id(), queryDetail.isGroup());
                } else if (queryDetail.getQueryModel() == PanQueryDetail.QUERY_MODEL_BACK) {
                    //层级查询
                    if (queryDetail.getParent_id() == 0) {
                        //如果parent_id 为0 则代表为，群组下的根目录树
                        if (queryDetail.isGroup()) {
                            //查询的文件类型为群组文件
                            String selection = null;
                            String selectionAargs[] = null;
                            // At the root level of the back model the listing keeps rows of parent
                            // 0 whose type is not "group", and the result is marked non-group with
                            // no title.
                            selection = "current_user_id = ? and parent = ? and type != ? and exist_status = ?";
                            selectionAargs = new String[]{String.valueOf(queryDetail.getCurrentUserId()),
                                    String.valueOf(queryDetail.getParent_id()), "group", "Y"};
                            panCursor = getContext().getContentResolver().query(
                                    mUri,
                                    null,
                                    selection,
                                    selectionAargs, null, mCancellationSignal
                            );
                            if (panCursor != null) {
                                try {
                                    panCursor.getCount();
                                    panCursor.registerContentObserver(mObserver);
                                } catch (RuntimeException ex) {
                                    panCursor.close();
                                    throw ex;
                                }
                            }
                            return new PanQueryResult(panCursor, null, 0, false);
                        }
                        // Reached when the parent is 0 but the query is not a group query; a null
                        // result is delivered and deliverResult stores it as the current result.
                        return null;
                    } else {
                        // The back model first looks up the current folder itself by fid, to learn
                        // its own parent id and its type.
                        String selctionArgs[] = new String[]{String.valueOf(queryDetail.getCurrentUserId()), String.valueOf(queryDetail.getParent_id()), "Y"};
                        panCursor = getContext().getContentResolver().query(
                                mUri,
                                null,
                                "current_user_id = ? and fid = ? and exist_status = ? ",
                                selctionArgs, null, mCancellationSignal
                        );
                        // Only the first matching row is read; if there is no row, the branch
                        // falls through to return null.
                        if (panCursor != null && panCursor.moveToFirst()) {
                            long parent_id = panCursor.getLong(panCursor.getColumnIndex("parent"));
                            String type = panCursor.getString(panCursor.getColumnIndex("type"));
                            String parent_name = null;
                            // Only parent and type were needed from this row, so the cursor is
                            // closed before panCursor is reused for the next query.
                            panCursor.close();
                            // When the parent is the root (0), no name lookup is made and
                            // parent_name stays null, so the result carries no title.
                            if (parent_id != 0) {
                                selctionArgs = new String[]{String.valueOf(queryDetail.getCurrentUserId()), String.valueOf(parent_id), "Y"};
                                panCursor = getContext().getContentResolver().query(
                                        mUri,
                                        null,
                                        "current_user_id = ? and fid = ? and exist_status = ? ",
                                        selctionArgs, null, mCancellationSignal
                                );
                                if (panCursor != null) {
                                    if (panCursor.moveToFirst()) {
                                        parent_name = panCursor.getString(panCursor.getColumnIndex("name"));
                                    }
                                    panCursor.close();
                                }
                            }
                            String selection = null;
                            // Siblings are filtered by the current folder's type: from a "group"
                            // folder the listing shows group rows under its parent, and otherwise
                            // it shows non-group rows; "group" fills the last placeholder in both
                            // cases.
                            if (TextUtils.equals(type, "group")) {
                                selection = "current_user_id = ? and parent = ? and exist_status = ? and type = ?";
                            } else {
                                selection = "current_user_id = ? and parent = ? and exist_status = ? and type != ?";
                            }
                            selctionArgs = new String[]{String.valueOf(queryDetail.getCurrentUserId()),
                                    String.valueOf(parent_id), "Y", "group"};
                            panCursor = getContext().getContentResolver().query(
                                    mUri,
                                    null,
                                    selection,
                                    selctionArgs, null, mCancellationSignal
                            );
                            if (panCursor != null) {
                                try {
                                    panCursor.getCount();
                                    panCursor.registerContentObserver(mObserver);
                                } catch (RuntimeException ex) {
                                    panCursor.close();
                                    throw ex;
                                }
                            }
                            //包含群组数据
                            return new PanQueryResult(panCursor, parent_name, parent_id, TextUtils.equals(type, "group"));
                        }
                    }
                    return null;
                } else if (queryDetail.getQueryModel() == PanQueryDetail.QUERY_MODEL_SEARCH) {
                    //按名称搜索
                    String selction = "current_user_id = ? and name like ? and exist_status = ? ";
                    // The condition is wrapped in % for a substring LIKE, so "rep" matches
                    // "report.doc"; any % or _ typed in the condition also acts as a wildcard.
                    String selectionArgs[] = new String[]{String.valueOf(queryDetail.getCurrentUserId()), "%" + queryDetail.getCondition() + "%", "Y"};
                    panCursor = getContext().getContentResolver().query(
                            mUri,
                            null,
                            selction,
                            selectionArgs, null
                    );
                    if (panCursor != null) {
                        try {
                            panCursor.getCount();
                            panCursor.registerContentObserver(mObserver);
                        } catch (RuntimeException ex) {
                            panCursor.close();
                            throw ex;
                        }
                    }
                    // The search result keeps the caller's parent id and the condition, and sets
                    // the extra flag to true.
                    return new PanQueryResult(panCursor, null, queryDetail.getParent_id(), false, true, queryDetail.getCondition());

                } else if (queryDetail.getQueryModel() == PanQueryDetail.QUERY_MODEL_PATH) {
                    // The path model walks up the parent chain and adds "/name" for each ancestor,
                    // starting from the folder itself. Each name is prepended, so the path comes
                    // out root-first: a folder b under a gives "/a/b". Parent 0 alone gives "".
                    long parent_id = queryDetail.getParent_id();
                    String markPath = "";
                    while (parent_id != 0) {
                        String[] selectionArgs = new String[]{String.valueOf(queryDetail.getCurrentUserId()),
                                String.valueOf(parent_id), "Y"};

                        // Each step looks up one ancestor by fid; its name is prepended and its
                        // parent becomes the next id.
                        panCursor = getContext().getContentResolver().query(
                                mUri,
                                null,
                                "current_user_id = ? and fid = ? and exist_status = ?",
                                selectionArgs, null
                        );
                        boolean found = false;
                        if (panCursor != null) {
                            if (panCursor.moveToFirst()) {
                                String tPrefix = "/";
                                String tName = panCursor.getString(panCursor.getColumnIndex("name"));
                                parent_id = panCursor.getLong(panCursor.getColumnIndex("parent"));
                                markPath = tPrefix + tName + markPath;
                                found = true;
                            }
                            panCursor.close();
                        }
                        // 找不到上级目录时结束，避免死循环
                        if (!found) {
                            break;
                        }
                    }
                    // This result carries only the built path string, with no cursor.
                    return new PanQueryResult(markPath);
                }
                // Any query model not handled above falls back to the query configured on the
                // loader.
                panCursor = getContext().getContentResolver().query(
                        mUri,
                        mProjection,
                        mSelection,
                        mSelectionArgs,
                        mSortOrder, mCancellationSignal
                );
                if (panCursor != null) {
                    try {
                        panCursor.getCount();
                        panCursor.registerContentObserver(mObserver);
                    } catch (RuntimeException ex) {
                        panCursor.close();
                        throw ex;
                    }
                }
                return new PanQueryResult(panCursor, null, 0, false);
            } else {
                Cursor panCursor = getContext().getContentResolver().query(
                        mUri,
                        mProjection,
                        mSelection,
                        mSelectionArgs,
                        mSortOrder, mCancellationSignal
                );
                if (panCursor != null) {
                    try {
                        panCursor.getCount();
                        panCursor.registerContentObserver(mObserver);
                    } catch (RuntimeException ex) {
                        panCursor.close();
                        throw ex;
                    }
                }
                //不包含群组数据
                return new PanQueryResult(panCursor, null, 0, false);
            }

        } finally {
            // Cleared in finally, so that a cancel arriving after the query ends does not touch a
            // finished signal.
            synchronized (this) {
                mCancellationSignal = null;
            }
        }

    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();

        // The signal is read under the same lock that loadInBackground uses to set and clear it,
        // so cancel only reaches a query that is still running.
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    @Override
    public void deliverResult(PanQueryResult panQueryResult) {
        if (isReset()) {
            // 在重置状态加载传递来，我们必须释放它
            if (panQueryResult != null && panQueryResult.getCursor() != null) {
                panQueryResult.getCursor().close();
            }
            return;
        }
        // 保存旧的光标在最新的光标之前被释放
        PanQueryResult oldResult = mPanQueryResult;
        // The new result is stored before delivery, so onStartLoading can redeliver it later
        // without querying again.
        mPanQueryResult = panQueryResult;

        if (isStarted()) {
            // 如果载入是当前开始，我们可以把它传递给客户端。
            super.deliverResult(panQueryResult);
        }

        // 关闭旧Cursor(如果适用)
        if (oldResult != null && oldResult != panQueryResult && oldResult.getCursor() != null && !oldResult.getCursor().isClosed()) {
            oldResult.getCursor().close();
        }
    }

    /* Runs on the UI thread */
    @Override
    public void onCanceled(PanQueryResult panQueryResult) {
        // 该Cursor不会被调用者回收，所以我们需要释放它
        if (panQueryResult != null && panQueryResult.getCursor() != null && !panQueryResult.getCursor().isClosed()) {
            // A canceled load's result never reaches mPanQueryResult, so this is the only place
            // its cursor gets closed.
            panQueryResult.getCursor().close();
        }
    }

    /**
     * Starts an asynchronous load of the pan data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // Redelivers the cached result at once; because it is the same object as mPanQueryResult,
        // deliverResult does not close its cursor.
        if (mPanQueryResult != null) {
            // 如果我们当前拥有结果，就传回
            deliverResult(mPanQueryResult);
        }
        // Reloads when the observer flagged a change while the loader was stopped, or when there
        // is no cached result yet, as on the first start.
        if (takeContentChanged() || mPanQueryResult == null) {
            // 如果数据源已经改变，或当前没有结果可用，我们需要强制装载一个新的
            forceLoad();
        }
    }

    /**
     * 必须从主UI线程中调用
     */
    @Override
    protected void onStopLoading() {
        // 尝试停止当前的装载，这是合理的
        cancelLoad();
    }

    /**
     * 必须从主UI线程中调用
     */
    @Override
    protected void onReset() {
        // Calls the base reset first so that isReset() is true; any load finishing afterwards then
        // has its cursor closed in deliverResult instead of being stored.
        super.onReset();

        //确保该载入程序被停止
        onStopLoading();

        // 释放游标(如果有的话)
        if (mPanQueryResult != null && mPanQueryResult.getCursor() != null && !mPanQueryResult.getCursor().isClosed()) {
            mPanQueryResult.getCursor().close();
        }
        // Dropping the result means the next onStartLoading finds nothing cached and forces a
        // fresh load.
        mPanQueryResult = null;
    }

    /**
     * Leaves every query field null; mUri must be set before a load, since every branch queries
     * it.
     */
    public PanDataLoader(Context context) {
        super(context);
    }

    public PanDataLoader(Context context,  Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * {@link android.database.Cursor Cursor} 开始加载的URI.
     */
    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    /**
     * The list of columns that should be returned
     * for the loaded {@link android.database.Cursor Cursor}.
     */
    public String[] getProjection() {
        return mProjection;
    }

    public void setProjection(String[] projection) {
        mProjection = projection;
    }

    /**
     * 一个过滤器,声明要加载的哪些行,格式为SQL
     * WHERE子句(排除WHERE本身)。
     */
    public String getSelection() {
        return mSelection;
    }

    public void setSelection(String selection) {
        mSelection = selection;
    }

    /**
     * 你可能包括?s的选择将被问号的值替换在选择,顺序。作为文本值处理它们。
     */
    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }

    /**
     * 如何对行进行排序，采用SQL ORDER  BY子句格式
     * <p>
     * Passing null will use the default sort order, which may be unordered.
     */
    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * When set, its query model chooses the query, and the projection, selection, arguments and
     * sort order fields are used only in the fallback query; it is read on the background thread
     * without a lock.
     */
    PanQueryDetail queryDetail;

    public void setQueryDetail(PanQueryDetail panQueryDetail) {
        this.queryDetail = panQueryDetail;
    }

    public PanQueryDetail getQueryDetail() {
        return queryDetail;
    }

}
