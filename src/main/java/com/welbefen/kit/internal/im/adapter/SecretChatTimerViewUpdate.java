/*
 * Routes countdown ticks from SecretChatTimerQueue to the TextView registered for each message id
 * and redraws it on the main thread. Rows register a view with initView and switch drawing on or
 * off with startUpdate and stopUpdate. release drops every view belonging to a closing screen. A
 * recycled row's TextView can end up registered under several ids, so startUpdate and stopUpdate
 * clear the flag of every other id holding the same view, leaving at most one message drawing into
 * it. Every method locks on the class object, so ticks and UI calls do not interleave.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 管理匿名 倒计时中的UI 更新 类
 */
public class SecretChatTimerViewUpdate {
    private static SecretChatTimerViewUpdate instance;
    /**
     * Message id to view holder; initView replaces entries and only release removes them.
     */
    private Map<Integer, SecretChatTimerVO> timerVOMap;
    /**
     * Created on the first updateTime from that context's main looper, then reused.
     */
    private Handler handler;

    private SecretChatTimerViewUpdate() {
        timerVOMap = new HashMap<Integer, SecretChatTimerVO>();
    }

    public static SecretChatTimerViewUpdate getInstance() {
        if (instance == null) {
            synchronized (SecretChatTimerViewUpdate.class) {
                if (instance == null) {
                    instance = new SecretChatTimerViewUpdate();
                }
            }
        }
        return instance;
    }

    /**
     * A new holder replaces the old one but keeps an already set update flag, so rebinding a row
     * does not freeze a running countdown.
     */
    public void initView(int messageId, SecretChatTimerVO model) {
        synchronized (SecretChatTimerViewUpdate.class){
            if (timerVOMap.containsKey(messageId)) {
                SecretChatTimerVO secretChatTimerVO = timerVOMap.get(messageId);
                if(null != secretChatTimerVO && secretChatTimerVO.isUpdate){
                    model.isUpdate = true;
                }
            }
            timerVOMap.put(messageId, model);
        }
    }

    public void startUpdate(int messageId, TextView currentView) {
        synchronized (SecretChatTimerViewUpdate.class){
            MXLog.e("Tag", "---------开始更新  ----" + messageId);
            SecretChatTimerVO secretChatTimerVO = timerVOMap.get(messageId);
            if (secretChatTimerVO != null) {
                secretChatTimerVO.isUpdate = true;
            }
            // With a null view, only the given id's flag changes.
            if (currentView == null) {
                return;
            }
            // Views are matched by hashCode, so the same TextView registered under another id is
            // found and stops receiving that id's ticks.
            int hashCode = currentView.hashCode();
            Set<Integer> set = timerVOMap.keySet();
            Iterator<Integer> iterator = set.iterator();
            while (iterator.hasNext()) {
                Integer messageIdInterator = iterator.next();
                SecretChatTimerVO itemSecretChatTimerVO = timerVOMap.get(messageIdInterator);
                if (itemSecretChatTimerVO == null) {
                    continue;
                }
                if (messageId == messageIdInterator) {
                    continue;
                }
                if (hashCode == itemSecretChatTimerVO.timeDownView.hashCode()) {
                    itemSecretChatTimerVO.isUpdate = false;
                }
            }
        }
    }

    /**
     * Clears the flag for this id and, when a view is given, for every other id sharing that view.
     */
    public void stopUpdate(int messageId, TextView currentView) {
        synchronized (SecretChatTimerViewUpdate.class){
            SecretChatTimerVO secretChatTimerVO = timerVOMap.get(messageId);
            if (secretChatTimerVO != null) {
                secretChatTimerVO.isUpdate = false;
            }
            if (currentView == null) {
                return;
            }
            Set<Integer> set = timerVOMap.keySet();
            Iterator<Integer> iterator = set.iterator();
            int hashCode = currentView.hashCode();
            while (iterator.hasNext()) {
                Integer messageIdInterator = iterator.next();
                SecretChatTimerVO itemSecretChatTimerVO = timerVOMap.get(messageIdInterator);
                if (itemSecretChatTimerVO == null) {
                    continue;
                }
                if (messageId == messageIdInterator) {
                    continue;
                }
                if (hashCode == itemSecretChatTimerVO.timeDownView.hashCode()) {
                    itemSecretChatTimerVO.isUpdate = false;
                }
            }
        }
    }

    /**
     * Forgets the views of a closed screen, so they and the screen are not kept; rows shown again
     * register anew.
     */
    public void release(Context context) {
        synchronized (SecretChatTimerViewUpdate.class){
            // Removing through the values iterator also removes the map entry.
            Iterator<SecretChatTimerVO> iterator = timerVOMap.values().iterator();
            while (iterator.hasNext()) {
                SecretChatTimerVO secretChatTimerVO = iterator.next();
                if (secretChatTimerVO != null && secretChatTimerVO.timeDownView != null
                        && secretChatTimerVO.timeDownView.getContext() == context) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The flag is checked under the lock before posting, so a runnable already posted still runs
     * after stopUpdate.
     */
    public void updateTime(Context context, final int messageId, final long time) {
        synchronized (SecretChatTimerViewUpdate.class){
            if(handler == null){
                handler = new Handler(context.getMainLooper());
            }
            final SecretChatTimerVO secretChatTimerVO = timerVOMap.get(messageId);
            //判断 secretChatTimerVO  是否为空  ，如果是空 说明 视图中没有显示
            if (secretChatTimerVO != null && secretChatTimerVO.isUpdate == true) {
                //更新
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        MXLog.e("Tag", "------主线程更新UI-----" + messageId + "-----时长------" + time);
                        // Example: 11500 ms shows 11" through integer division, and a time of zero
                        // or less hides the label.
                        if (time > 0) {
                            if (secretChatTimerVO.timeDownView != null) {
                                secretChatTimerVO.timeDownView.setVisibility(View.VISIBLE);
                                secretChatTimerVO.timeDownView.setText(String.valueOf(time / 1000) + "\"");
                            }
                        } else {
                            if (secretChatTimerVO.timeDownView != null) {
                                secretChatTimerVO.timeDownView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            } else {
                // The tick is dropped when no view is registered or updates are off.
                MXLog.e("Tag", "-----该类不能更改-----" + messageId);
            }
        }
    }
}
