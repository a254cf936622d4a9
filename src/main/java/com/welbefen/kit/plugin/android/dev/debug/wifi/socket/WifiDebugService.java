/*
 * Android service that keeps a TCP connection to a fixed debug host and port open while it runs.
 * onCreate connects on a worker thread. Once connected, a ReadServerThread logs incoming data and
 * a Handler loop sends a JSON heartbeat every four seconds. If a heartbeat cannot be started, the
 * loop stops, closes the socket and reconnects. The destroyed flag, set under the service's
 * monitor, lets onDestroy and a connect that finishes later agree to tear everything down.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.welbefen.kit.utils.logutils.MXLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;

public class WifiDebugService extends Service {

    private static final String Tag = "app3c";
    private static final int HEART_BEAT_RATE = 4 * 1000;

    /**
     * Separate from Constant.SERVER_HOST and Constant.SERVER_PORT; only these are used for the
     * connection here.
     */
    public static String SERVER_HOST = "192.168.40.127";
    public static int SERVER_PORT = 3333;

    private WeakReference<Socket> wSocket;
    private ReadServerThread readServerThread;

    /**
     * Built while the service is constructed on the main thread, so the heartbeat runs on the main
     * Looper.
     */
    private Handler mHandle = new Handler();
    /**
     * Start time of the latest send, used to skip a heartbeat when another message went out
     * recently.
     */
    private long sendTime = 0L;
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();

        MXLog.w(Tag, "服务启动.....");

        new InitSocketThread().start();
    }

    private Runnable mHeartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            // Any send counts: a message sent 1000 ms before this tick gives a gap of 3000 < 4000,
            // so the tick only reschedules itself.
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                MXLog.w(Tag, "socket心跳发送.....");
                boolean isSuccess = sendMsg(Constant.MX_WF_HEART_BEAT_CONTENT);
                if (!isSuccess) {
                    MXLog.w(Tag, "心跳断开.....");
                    // The loop stops here and initSocket posts it again after a new connection, so
                    // a failed reconnect leaves no heartbeat running.
                    mHandle.removeCallbacks(mHeartBeatRunnable);

                    readServerThread.release();
                    releaseLastSocket(wSocket);

                    MXLog.w(Tag, "socket重新连接.....");
                    new InitSocketThread().start();
                    return;
                }
            }
            mHandle.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    class InitSocketThread extends Thread {
        @Override
        public void run() {
            super.run();
            initSocket();//连接服务器
        }
    }

    /**
     * 在子线程中发送消息
     **/
    private boolean sendMsg(final String msg) {
        if (null == wSocket) {
            return false;
        }
        Socket client = wSocket.get();
        if (client == null) {
            return false;
        }
        if (client.isClosed() || client.isOutputShutdown()) {
            return false;
        }
        // The write runs on its own thread because socket I/O is not allowed on the main thread
        // that runs the heartbeat. true means only that the send was started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream os = client.getOutputStream();
                    os.write((msg + "\r\n").getBytes());
                    os.flush();
                    MXLog.w(Tag, "msg:" + msg + "    send complete");
                } catch (IOException e) {
                    MXLog.e("mx_app_warning", e);
                    MXLog.w(Tag, "msg:" + msg + "    send fail");
                    // Closing the socket makes the next heartbeat find it closed and start a
                    // reconnect.
                    releaseLastSocket(new WeakReference<>(client));
                }
            }


        }).start();
        sendTime = System.currentTimeMillis();

        return true;
    }

    private void releaseLastSocket(WeakReference<Socket> mSocket) {
        try {
            if (null != mSocket) {
                Socket sk = mSocket.get();
                if (sk != null && !sk.isClosed()) {
                    sk.close();
                }
            }
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Meant to be started, not bound, so binding returns no binder.
        return null;
    }

    /**
     * 初始化socket
     */
    private void initSocket() {
        try {
            //连接服务器
            MXLog.w(Tag, "初始化socket.....");
            // Blocking connect, which is why initSocket runs on InitSocketThread and not on the
            // main thread.
            Socket socket = new Socket(SERVER_HOST, SERVER_PORT);
            MXLog.w(Tag, "socket已连接.....");
            wSocket = new WeakReference<>(socket);

            //启动接受线程
            readServerThread = new ReadServerThread(socket);
            readServerThread.start();
            MXLog.w(Tag, "读取线程开启.....");

            //启动心跳包
            mHandle.postDelayed(mHeartBeatRunnable, HEART_BEAT_RATE);
            // Checked after the reader and heartbeat start, so a destroy that ran during the
            // blocking connect still closes this new socket; onDestroy sets the flag under the
            // same lock.
            synchronized (this) {
                if (destroyed) {
                    mHandle.removeCallbacks(mHeartBeatRunnable);
                    readServerThread.release();
                    releaseLastSocket(wSocket);
                }
            }
        } catch (UnknownHostException e) {
            MXLog.e("mx_app_warning", e);
            MXLog.w(Tag, "远程连接失败，没找到远程服务器......");
        } catch (IOException e) {
            MXLog.w(Tag, "IO异常......");
            MXLog.e("mx_app_warning", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MXLog.w(Tag, "服务关闭.....");
        synchronized (this) {
            destroyed = true;
            mHandle.removeCallbacks(mHeartBeatRunnable);

            if (readServerThread != null) {
                readServerThread.release();
            }
            releaseLastSocket(wSocket);
        }
    }

}
