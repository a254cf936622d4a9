/*
 * Runs queued tasks one at a time on demand: addrun only enqueues, and each scheduleNext call
 * takes the head task and runs it on the calling thread, or reports success through the callback
 * once the queue is empty.
 */
package com.welbefen.kit.mail.k9.mail;

import android.util.Log;

import com.welbefen.kit.api.callback.MXCommonCallBack;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 串行执行器
 */
public class  SeriaExecutor {
    final Queue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    final Executor executor;
    Runnable active;
    MXCommonCallBack callBack;
    public SeriaExecutor(Executor executor, MXCommonCallBack callBack) {
        this.executor = executor;
        this.callBack=callBack;
    }


    public void addrun(Runnable r) {
        tasks.add(r);
    }

    /**
     * Runs the task directly on the caller's thread; being synchronized, two runs on this instance
     * cannot overlap.
     */
    public synchronized void execute(final Runnable r) {
        r.run();
    }

    public int getTaskSize(){
        return  tasks.size();
    }
    public void scheduleNext() {
        // Each call runs at most one task, so something must call scheduleNext again for the next
        // one to run.
        if ((active = tasks.poll()) != null) {
            Log.i("zxf","scheduleNext!");
            execute(active);
        }else {
            Log.i("zxf","[se] task size: "+getTaskSize());
            if(tasks!=null&&tasks.size()==0){
                callBack.onSuccess(null);
            }
        }
    }

}
