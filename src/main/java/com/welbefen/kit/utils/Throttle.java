/*
 * Delays and thins out bursts of ThrottleTask runs on the global scheduled pool, with delay and
 * interval in milliseconds. In first-priority mode a task arriving within interval of the
 * reference task is dropped, and each accepted task runs after delay. In last-priority mode every
 * task is scheduled, and inside the window the previously scheduled task is cancelled so the
 * newest wins. discardMode chooses whether the window is measured from the latest call or from the
 * task that opened it.
 */
package com.welbefen.kit.utils;

import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Throttle {

    public static final int THROTTLE_MODE_PRIORITY_FIRST = 0;

    public static final int THROTTLE_MODE_PRIORITY_LAST = 1;

    private int mode = THROTTLE_MODE_PRIORITY_FIRST;

    private ScheduledExecutorService sched;

    private int delay;

    private int interval;

    private ThrottleTask lastThrottleTask;

    private ThrottleTask timekeeperTask;

    /**
     * 任务抛弃机制 default true
     */
    private boolean discardMode;

    public Throttle(int mode, int delay, int interval) {

        this.sched = ThreadPoolManager.getGlobalScheduledThreadPool();
        this.delay = 1000;
        this.interval = 10;
        this.discardMode = true;

        this.mode = mode;
        this.delay = delay;
        this.interval = interval;

    }

    public Throttle(int mode, int delay, int interval, boolean discardMode) {

        this.sched = ThreadPoolManager.getGlobalScheduledThreadPool();
        this.delay = 1000;
        this.interval = 10;
        this.discardMode = true;

        this.mode = mode;
        this.delay = delay;
        this.interval = interval;
        this.discardMode = discardMode;
    }

    public void setDiscardMode(boolean discardMode) {

        this.discardMode = discardMode;
    }

    /**
     * Stamps the call time on the task before dispatch. Exceptions, including a rejected schedule,
     * are logged and swallowed, and an unknown mode schedules nothing.
     */
    public void execute(ThrottleTask task) {

        try {
            task.setActiveTime(System.currentTimeMillis());
            switch (mode) {
                case THROTTLE_MODE_PRIORITY_FIRST:
                    handleFirstModePriorityTask(task);
                    break;
                case THROTTLE_MODE_PRIORITY_LAST:
                    handleLastModePriorityTask(task);
                    break;
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

    }

    /**
     * 最先优先模式任务处理
     *
     * @param task
     */
    private void handleFirstModePriorityTask(ThrottleTask task) {

        // Example with interval 500 and calls at 0, 300 and 700. With discardMode the dropped task
        // at 300 becomes the reference, so 700 is only 400 ms later and is dropped too. Without it
        // the reference stays at 0 and 700 is accepted.
        if (lastThrottleTask != null && System.currentTimeMillis() - lastThrottleTask.getActiveTime() < interval) {
            if (discardMode) {
                this.lastThrottleTask = task;
            }
            return;
        }

        task.setActiveTime(System.currentTimeMillis());
        ScheduledFuture scheduledFuture = sched.schedule(task, delay, TimeUnit.MILLISECONDS);
        task.setScheduledFuture(scheduledFuture);
        lastThrottleTask = task;

    }

    /**
     * 最后优先模式任务处理，间隔内到来的新任务会取消上一个任务
     *
     * @param task
     */
    private void handleLastModePriorityTask(ThrottleTask task) {

        // With discardMode the window is measured from the last task, so steady calls keep
        // extending it; otherwise it is measured from the timekeeper, the task that opened the
        // window.
        ThrottleTask timeKeeperTask = (discardMode) ? lastThrottleTask : timekeeperTask;

        // Outside the window the new task opens a new window and the earlier task is left to run.
        // Inside it, cancel(true) is called on the earlier task before the new one is scheduled.
        if (lastThrottleTask == null || timeKeeperTask == null || System.currentTimeMillis() - timeKeeperTask.getActiveTime() >= interval) {
            timekeeperTask = task;

        } else {
            if (lastThrottleTask != null) lastThrottleTask.cancel(true);
        }

        ScheduledFuture scheduledFuture = sched.schedule(task, delay, TimeUnit.MILLISECONDS);
        task.setScheduledFuture(scheduledFuture);
        lastThrottleTask = task;

    }

}
