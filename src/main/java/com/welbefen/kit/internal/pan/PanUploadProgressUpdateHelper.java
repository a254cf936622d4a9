/*
 * Routes upload progress to progress bars registered per file id: initView binds a wrapper to an
 * id, and start and stop flip its isRunning flag. update posts each new value to the main thread,
 * where the bar is set only while the wrapper is still running.
 */
package com.welbefen.kit.internal.pan;

import android.content.Context;
import android.os.Handler;

import com.welbefen.kit.internal.pan.object.PanUploadProgressWrapper;

import java.util.HashMap;
import java.util.Map;

public class PanUploadProgressUpdateHelper {

    private static PanUploadProgressUpdateHelper instance;
    /**
     * One wrapper per file id; binding a new wrapper for the same id replaces the old one, which
     * then gets no more updates.
     */
    private        Map<String, PanUploadProgressWrapper> viewMap = new HashMap<>();
    private Handler handler;

    private PanUploadProgressUpdateHelper() {
    }

    public static PanUploadProgressUpdateHelper getInstance() {
        if ( instance == null ) {
            synchronized ( PanUploadProgressUpdateHelper.class ) {
                if ( instance == null )
                    instance = new PanUploadProgressUpdateHelper();
            }
        }
        return instance;
    }

    /**
     * When a row is rebound while its upload runs, the new wrapper inherits isRunning = true, so
     * progress keeps showing without another start call.
     */
    public void initView( String fileId, PanUploadProgressWrapper progressWrapper ) {
        synchronized ( PanUploadProgressUpdateHelper.class ) {
            PanUploadProgressWrapper panUploadProgressWrapper = viewMap.get( fileId );
            if ( panUploadProgressWrapper != null && panUploadProgressWrapper.isRunning ) {
                progressWrapper.isRunning = true;
            }
            viewMap.put( fileId, progressWrapper );
        }
    }

    public void start( String fileId ) {
        PanUploadProgressWrapper panUploadWrapper = viewMap.get( fileId );
        if ( panUploadWrapper != null ) {
            panUploadWrapper.isRunning = true;
        }
    }

    public void stop( String fileId ) {
        PanUploadProgressWrapper panUploadWrapper = viewMap.get( fileId );
        if ( panUploadWrapper != null ) {
            panUploadWrapper.isRunning = false;
        }
    }

    public void update( final Context context, final String fileId, final int progress ) {
        synchronized ( PanUploadProgressUpdateHelper.class ) {
            // The Handler is made once, from the first caller's context, and is then reused for
            // every id.
            if ( handler == null ) {
                handler = new Handler( context.getMainLooper() );
            }
            final PanUploadProgressWrapper panUploadWrapper = viewMap.get( fileId );
            if ( panUploadWrapper != null ) {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the posted task runs, not when it was posted, so a stop
                        // issued in between suppresses the update.
                        if ( panUploadWrapper.isRunning ) {
                            panUploadWrapper.progressBar.setProgress( progress );
                        }
                    }
                } );
            }

        }
    }

}
