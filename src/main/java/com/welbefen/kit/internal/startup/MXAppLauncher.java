/*
 * Runs the queued startup tasks one after another, each one started from the previous task's
 * completion callback. execute reads the head task without removing it and hands it a listener; on
 * success the task is removed and execute runs again, until the queue is empty and the caller's
 * onComplete fires. A failure stops the chain at that task, which stays queued, and forwards the
 * error. A single shared instance also keeps the last context and listener for next() and
 * onFail(), plus login name, nonce and password values.
 */
package com.welbefen.kit.internal.startup;

import android.content.Context;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXLaunchTask;
import com.welbefen.kit.utils.logutils.MXLog;

public class MXAppLauncher
{
    
    public interface MXTaskExecuteListener
    {
        public void onComplete();
        
        public void onFail(MXError error);
    }
    
    private static MXAppLauncher uniqueInstance = null;
    
    private static Object instanceLock = new Object();
    
    private AppLaunchTaskQueue taskQueue = new AppLaunchTaskQueue();
    
    private Context context;
    
    private MXTaskExecuteListener defaultTaskExecuteListener;
    
    private String loginName;
    
    private String nonce;
    
    private String password;
    
    public static MXAppLauncher getInstance()
    {
        synchronized(instanceLock)
        {
            if(uniqueInstance == null)
            {
                synchronized(instanceLock)
                {
                    uniqueInstance = new MXAppLauncher();
                }
            }
        }
        return uniqueInstance;
    }
    
    public void addTask(final MXLaunchTask task)
    {
        MXLog.log("mxdebug", "[MXAppLauncher]addTask {}", task);
        taskQueue.put(task);
    }
    
    public void execute(final Context context, final MXTaskExecuteListener mxTaskExecuteListener)
    {
        MXLog.log("mxdebug", "[MXAppLauncher][execute]");
        // Kept so next() and onFail() can reach the caller's listener and context from outside the
        // task callback.
        this.defaultTaskExecuteListener = mxTaskExecuteListener;
        this.context = context;
        if(taskQueue.isEmpty())
        {
            MXLog.log("mxdebug", "[MXAppLauncher]taskQueue is Empty");
            if(mxTaskExecuteListener != null)
            {
                mxTaskExecuteListener.onComplete();
            }
            // Cleared once the queue drains, so a later onFail() call finds no listener and does
            // nothing.
            defaultTaskExecuteListener = null;
            return;
        }
        // The head stays queued until its callback reports completion, so a task that never calls
        // back leaves the chain waiting.
        final MXLaunchTask task = taskQueue.take();
        
        MXLog.log("mxdebug", "[MXAppLauncher]execute task {}", task);
        task.execute(context, new MXTaskExecuteListener()
        {
            
            @Override
            public void onComplete()
            {
                taskQueue.remove(task);
                execute(context, mxTaskExecuteListener);
            }
            
            @Override
            public void onFail(MXError error)
            {
                if(mxTaskExecuteListener != null)
                {
                    mxTaskExecuteListener.onFail(error);
                }
            }
        });
    }
    
    public void next(Context context)
    {
        // A null context falls back to the one saved by the last execute call; execute then
        // re-reads the queue head, so whichever task is first at that moment runs.
        execute(context == null ? this.context : context, defaultTaskExecuteListener);
    }
    
    public void onFail(MXError error)
    {
        if(defaultTaskExecuteListener != null)
        {
            defaultTaskExecuteListener.onFail(error);
        }
    }
    
    public String getLoginName()
    {
        return loginName;
    }
    
    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }
    
    public String getNonce()
    {
        return nonce;
    }
    
    public void setNonce(String nonce)
    {
        this.nonce = nonce;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
}
