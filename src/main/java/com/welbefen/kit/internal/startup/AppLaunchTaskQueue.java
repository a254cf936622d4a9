/*
 * Holds launch tasks in first-in, first-out order behind a lock; take() only reads the head, which
 * stays queued until remove() drops it, so reading and removing are separate steps.
 */
package com.welbefen.kit.internal.startup;

import com.welbefen.kit.api.bean.MXLaunchTask;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * App启动任务队列处理类.
 */

public class AppLaunchTaskQueue
{
    private LinkedList<MXLaunchTask> queue = new LinkedList<MXLaunchTask>();
    private Object lock = new Object();
    
    public boolean isEmpty()
    {
        return queue.isEmpty();
    }
    
    public void put(MXLaunchTask task)
    {
        synchronized(lock)
        {
            queue.addLast(task);
        }
    }
    
    public MXLaunchTask take()
        throws NoSuchElementException
    {
        synchronized(lock)
        {
            // getFirst reads without removing and throws NoSuchElementException when the list is
            // empty.
            return queue.getFirst();
        }
        
    }
    
    public void remove(MXLaunchTask task)
        throws NoSuchElementException
    {
        synchronized(lock)
        {
            queue.remove(task);
        }
    }
}
