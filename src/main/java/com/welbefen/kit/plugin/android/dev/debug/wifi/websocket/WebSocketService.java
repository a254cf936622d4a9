/*
 * Runs the device side of a Wi-Fi debug session: it keeps a WebSocket connection to
 * Constant.SERVER_HOST and SERVER_PORT, checks it with a heartbeat, shows a draggable floating
 * button while connected and opens synced html5 apps. onCreate starts InitSocketThread, whose
 * initClient builds the client, registers MessageBackReceiver with the local broadcast manager and
 * schedules mHeartBeatRunnable on the main-thread handler. onStartCommand then installs a
 * WFSyncListener into WFSyncManager, and the client's callbacks reach the service through it.
 * Server messages travel from the client through a local broadcast and MessageBackReceiver to
 * WFDebugDataHelper, and outgoing text goes through sendMsg.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.websocket;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFDebugDataHelper;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFStatusInfoListener;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncListener;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncManager;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WifiDebugActivity;
import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;

public class WebSocketService extends Service {
    private static final String Tag = "app3c";

    /**
     * Milliseconds between heartbeat checks, and also the minimum quiet time before a heartbeat is
     * sent.
     */
    private static final int HEART_BEAT_RATE = 10 * 1000;

    /**
     * Reconnect attempts allowed in a row: the 21st consecutive failed heartbeat stops the loop
     * and reports onConnectError.
     */
    private static final int CONNECT_FAIL_MAX_COUNT = 20;

    /**
     * Set true by the listener's onConnect and false by onClosed and onConnectError.
     */
    public static boolean WebSocketRunning = false;

    /**
     * While true, clicks on the floating view do not open WifiDebugActivity.
     */
    public static boolean wifiActivityShow;

    /**
     * Created during service construction, which runs on the main thread, so heartbeat runs and
     * initClient's postDelayed land on the main looper.
     */
    private Handler mHandle = new Handler();
    /**
     * sendMsg and releaseLastSocket treat a null reference or a cleared one as no client.
     */
    private WeakReference<WFDebugWebSocketClient> mWeakClient;
    /**
     * Time of the last message handed to a send thread; any sendMsg, including forwarded logs,
     * resets it and so postpones the next heartbeat.
     */
    private long sendTime = 0L;
    private LocalBroadcastManager mLocalBroadcastManager;
    private MessageBackReceiver mReciver;
    private IntentFilter mIntentFilter;
    /**
     * Counts consecutive failed heartbeats; any successful one resets it to 0.
     */
    private int failCount = 0;

    private Runnable mHeartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: if a log was sent 4000 ms before this tick, 4000 < 10000, so no heartbeat
            // goes out, but the runnable is still reposted below.
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                MXLog.w(Tag, "WebSocket心跳发送.....");
                WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
                if(l!= null){
                    l.printLog("WebSocket心跳发送.....");
                }
                boolean isSuccess = sendMsg("{\"command\":4}");//发送一个心跳
                // Failure here means only that no open client exists; errors in the actual send
                // happen on sendMsg's thread and never reach this count.
                if (!isSuccess) {
                    if(l!= null){
                        l.reconnect();
                    }
                    failCount++;
                    MXLog.w(Tag, "心跳断开.....");
                    if(l!= null){
                        l.printLog("心跳断开.....");
                    }
                    // Drops pending heartbeat runs before the old socket is closed and a new
                    // client is built.
                    mHandle.removeCallbacks(mHeartBeatRunnable);
                    releaseLastSocket(mWeakClient);
                    MXLog.w(Tag, "WebSocket重新连接.....");
                    if(l!= null){
                        l.printLog("WebSocket重新连接.....");
                    }
                    // The new InitSocketThread's initClient posts the heartbeat again once it has
                    // created a client.
                    if (failCount <= CONNECT_FAIL_MAX_COUNT) {
                        new InitSocketThread().start();
                    }
                }else{
                    failCount = 0;
                }
            }
            // Reached only after the 21st consecutive failure, since failCount exceeds 20 only
            // then; the heartbeat is not reposted and no further connect is tried.
            if (failCount > CONNECT_FAIL_MAX_COUNT) {
                WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();
                if(wfSyncListener != null){
                    wfSyncListener.onConnectError();
                }
                mHandle.removeCallbacks(mHeartBeatRunnable);
                releaseLastSocket(mWeakClient);
            } else {
                mHandle.postDelayed(this, HEART_BEAT_RATE);
            }

        }
    };


    /**
     * 接收WebSocket消息广播的自定义内部类，继承于BroadcastReceiver
     */
    class MessageBackReceiver extends BroadcastReceiver {

        public MessageBackReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action string that WFDebugWebSocketClient uses when rebroadcasting server
            // messages.
            if (TextUtils.equals("mx_debug_message_action", intent.getAction())) {
                String message = intent.getStringExtra("message");
                WFDebugDataHelper.getInstance().handleBackMessage(WebSocketService.this,message);
            }
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        MXLog.w(Tag, "服务启动.....");
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("服务启动.....");
        }
        // Connection setup runs on its own thread and starts before onStartCommand has installed
        // the sync listener.
        new InitSocketThread().start();//启动服务先开始连接服务端

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new listener replaces the previous one in WFSyncManager on every start command;
        // startSync, onProgress and onSyncError do nothing.
        wfSyncListener = new WFSyncListener() {
            @Override
            public void startSync(int type) {

            }

            @Override
            public void onProgress(int progress, String msg) {
            }

            @Override
            public void onSyncComplete(String appId) {
                // Closes the loading screen, if one is held, before launching the synced app by
                // its id.
                Activity loadingActivity = WFSyncManager.getInstance().getLoadingActivity();
                if(loadingActivity!= null){
                    loadingActivity.finish();
                }
                startPluginApp(appId);
            }

            @Override
            public void onSyncError() {
            }

            @Override
            public void sendLog(String str) {
                sendMsg(str);
            }

            @Override
            public void onConnect() {
                WebSocketRunning = true;
                WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
                if(l!= null){
                    l.connected();
                }
                // Client callbacks arrive off the main thread, so the floating window is created
                // through a handler on the main looper.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        initWindowView();
                    }
                });

            }

            @Override
            public void onClosed() {
                WebSocketRunning = false;
                WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
                if(l!= null){
                    l.disconnect();
                }
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Checks attachment first because removeView on a view not attached to the
                        // window manager throws.
                        if (mFloatLayout!=null && mFloatLayout.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatLayout);
                        }
                    }
                });

            }

            @Override
            public void onConnectError() {
                WebSocketRunning = false;
                WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
                if(l!= null){
                    l.reconnect();
                }
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if (mFloatLayout!=null && mFloatLayout.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatLayout);
                        }
                    }
                });
            }
        };
        WFSyncManager.getInstance().setWfSyncListener(wfSyncListener);
        return super.onStartCommand(intent, flags, startId);
    }

    private WFSyncListener wfSyncListener;

    private void startPluginApp(String appId) {
        String appType = AppcenterUtils.getDebugAppType(this,appId);
        MXLog.w(Tag, "启动应用：应用类型："  + appType + "...");
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("启动应用：应用类型：" +  appType  + "...");
        }
        // An empty type and "APICloud" only show a toast, "html5" launches the app, and any other
        // type does nothing.
        if (TextUtils.isEmpty(appType)) {
            WBSysUtils.toast(this,"类型不合法",Toast.LENGTH_SHORT);
        } else if ("APICloud".equals(appType)) {
            AppcenterUtils.getWebAppDebugRoot();
            WBSysUtils.toast(this,"因APICloud有应用克隆的风险，故暂不支持APICloud调试",Toast.LENGTH_SHORT);

        } else if ("html5".equals(appType)) {
            handleHtml5Debug(appId);
        }
    }


    private void handleHtml5Debug(String appId){
        Intent intent = new Intent(this, MXWebActivity.class);
        String debugAppRoot = AppcenterUtils.getWebAppDebugRoot();
        AppPluginConfig appPluginConfig = AppcenterUtils.getDebugAppPluginConfig(this,appId);
        String pageName = appPluginConfig.getLaunchUrl();
        if(TextUtils.isEmpty(pageName)){
            pageName = "index.html";
        }
        intent.putExtra("debug",true);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", "file://" + debugAppRoot + appId + File.separator + "www" + File.separator + pageName);
        intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", appPluginConfig);
        MXLog.w(Tag, "开始启动应用...");
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("开始启动" + appId + "应用");
        }
        // Needed because the activity is started from a Service context, which has no task of its
        // own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 在后台线程发送消息，客户端不存在或已关闭时返回false
     */
    private boolean sendMsg(String msg) {
        // Returns true as soon as the send is handed to a new thread, so a true result does not
        // mean the message reached the server.
        if (null != mWeakClient && mWeakClient.get() != null) {
            final WFDebugWebSocketClient client = mWeakClient.get();
            boolean isClose = client.isClosed();
            if(isClose){
                MXLog.w(Tag, "client is closed   " + isClose + "  ...");
                WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
                if(l!= null){
                    l.printLog("client is closed ？   " + isClose + "  ...");
                }
                return false;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.send(msg);
                        MXLog.w(Tag, "msg:" + msg + " 发送完成.....");
                        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
                        if(l!= null){
                            l.printLog("msg:" + msg + " 发送完成.....");
                        }
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning",e);
                    }
                }
            }).start();
            // Recorded at hand-off, before the send thread has run, and this is the time the
            // heartbeat compares against.
            sendTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }

    }


    class InitSocketThread extends Thread {

        @Override
        public void run() {
            super.run();
            initClient();
        }
    }

    /**
     * 开启重连
     */
    private void initClient() {
        try {
            MXLog.w(Tag, "开始初始化WebSocketClient...");
            WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
            if(l!= null){
                l.printLog("开始初始化WebSocketClient...");
            }
            // Without a host or a nonzero port, returns before creating a client, registering the
            // receiver or scheduling a heartbeat.
            if(TextUtils.isEmpty(Constant.SERVER_HOST) || Constant.SERVER_PORT == 0){
                return;
            }
            WFDebugWebSocketClient client = new WFDebugWebSocketClient(URI.create("ws://" + Constant.SERVER_HOST+ ":" + Constant.SERVER_PORT));
            // On the first run mLocalBroadcastManager is still null here; it is assigned below and
            // passed to the client again after registration.
            client.setmLocalBroadcastManager(mLocalBroadcastManager);
            // Java-WebSocket's connect returns at once and opens the connection on its own thread,
            // so onOpen fires later.
            client.connect();
            mWeakClient = new WeakReference<>(client);
            mIntentFilter = new IntentFilter();
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            mIntentFilter.addAction("mx_debug_message_action");
            // An existing receiver is unregistered before registering again, so each reconnect
            // leaves one registration with the new filter.
            if (mReciver == null) {
                mReciver = new MessageBackReceiver();
                mLocalBroadcastManager.registerReceiver(mReciver, mIntentFilter);
            } else {
                mLocalBroadcastManager.unregisterReceiver(mReciver);
                mLocalBroadcastManager.registerReceiver(mReciver, mIntentFilter);
            }
            client.setmLocalBroadcastManager(mLocalBroadcastManager);
            mHandle.postDelayed(mHeartBeatRunnable, HEART_BEAT_RATE);
        }catch (Exception ex){
            MXLog.e("mx_app_warning",ex);
            MXLog.w(Tag, "初始化WebSocketClient失败...");
            WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
            if(l!= null){
                l.printLog("初始化WebSocketClient失败...");
            }
            WFSyncListener wfSyncListener =WFSyncManager.getInstance().getWfSyncListener();
            if(wfSyncListener != null){
                wfSyncListener.onConnectError();
            }
        }
    }


    /**
     * 释放上次socket
     */
    private void releaseLastSocket(WeakReference<WFDebugWebSocketClient> mWeakSocket) {
        try {
            if (null != mWeakSocket) {
                WFDebugWebSocketClient client = mWeakSocket.get();
                // Closing fires the client's onClose, which reaches the sync listener's onClosed
                // and takes the floating window down.
                if (null != client && !client.isClosed()) {
                    client.close();
                }
            }
        }catch (Exception ex){
            MXLog.e("mx_app_warning",ex);
        }
    }

    /**
     * 断开连接
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MXLog.w(Tag, "服务关闭.....");
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("服务关闭.....");
        }
        mHandle.removeCallbacks(mHeartBeatRunnable);
        releaseLastSocket(mWeakClient);
        // Wrapped because mLocalBroadcastManager stays null when initClient returned before
        // creating a client.
        try {
            mLocalBroadcastManager.unregisterReceiver(mReciver);
        }catch (Exception e){
            MXLog.e("mx_app_warning",e);
        }

        // onDestroy runs on the main thread, so the window is removed directly rather than posted.
        if (mFloatLayout!=null && mFloatLayout.isAttachedToWindow()) {
            mWindowManager.removeView(mFloatLayout);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private LinearLayout mFloatLayout;
    private TextView mFloatView;

    /**
     * Builds an overlay window that takes no focus, anchored to the top left, and adds the
     * inflated layout to it. It is called on the main thread from onConnect, and each call
     * inflates a fresh layout into mFloatLayout.
     */
    private void initWindowView(){
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager)getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        wmParams.format = 1;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 152;

//设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(getApplication());
//获取浮动窗口视图所在布局
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.mx_wifi_debug_window_view, null);
//添加mFloatLayout
        mWindowManager.addView(mFloatLayout, wmParams);
        mFloatView = (TextView)mFloatLayout.findViewById(R.id.mx_wifi_alert_window);
        // Measured with unspecified sizes so getMeasuredWidth and getMeasuredHeight hold real
        // values for centering in the touch handler.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));

        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isClick = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isClick  = true;
                        // Centers the view under the finger, 75 pixels higher: a raw touch at
                        // (300, 500) on a 100 by 40 view gives x 250 and y 405.
                        wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth()/2;
                        wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight()/2 - 75;
                        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                        break;
                }
                // Returning true after a move consumes the event, so no click fires at the end of
                // a drag; a plain tap returns false and reaches onClick.
                return isClick;
            }
        });

        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!wifiActivityShow){
                    Intent intent = new Intent(WebSocketService.this,WifiDebugActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }
    /**
     * Per-gesture flag, cleared on ACTION_DOWN and set on the first ACTION_MOVE.
     */
    boolean isClick = false;
}
