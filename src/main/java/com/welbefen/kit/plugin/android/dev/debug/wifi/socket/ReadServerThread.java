/*
 * Background reader for the debug server socket that logs each chunk it reads as trimmed text and
 * does nothing else with it. The socket is held only through a WeakReference. The loop ends when
 * the socket closes or its input shuts down, when read reports end of stream, when release sets
 * the stop flag, or on an I/O error. release also closes the socket, which makes a blocked read
 * fail with an exception that run logs.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.socket;

import com.welbefen.kit.utils.logutils.MXLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Arrays;

public class ReadServerThread extends Thread {
    private static final String Tag = "app3c";
    private WeakReference<Socket> wSocket;
    /**
     * Checked only between reads, so a read already blocked ends through the socket close in
     * release, not through this flag.
     */
    private boolean stopReceice;

    public ReadServerThread(Socket socket) {
        wSocket = new WeakReference<>(socket);
        stopReceice = false;
    }

    public void release() {
        stopReceice = true;
        //关闭socket并将wSocket置为null
        try {
            if (wSocket != null) {
                Socket socket = wSocket.get();
                if (socket != null) {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                    // Cleared only when the socket was still reachable; later release calls just
                    // set the flag.
                    wSocket = null;
                }
            }
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        }


    }

    @Override
    public void run() {
        super.run();
        Socket socket = wSocket.get(); //得到一个和远程Tcp服务器通信的Socket
        if (socket != null) {
            InputStream is;
            try {
                is = socket.getInputStream();

                // Reads follow network chunk sizes, not message boundaries, so one logged string
                // may hold part of a message or several messages.
                byte[] buffer = new byte[1024 * 4];
                int temp = 0;

                while (!socket.isClosed() && !socket.isInputShutdown() && !stopReceice) {
                    temp = is.read(buffer, 0, buffer.length);
                    if (temp == -1) {
                        return;
                    }
                    if (temp > 0) {
                        String content = new String(Arrays.copyOf(buffer, temp)).trim();

                        //暂时没什么情况需要处理，只记录日志
                        MXLog.d(Tag,content);

                    }

                }
            } catch (IOException e) {
                MXLog.e("mx_app_warning", e);
                MXLog.w(Tag, "读取线程出错....." + e.getMessage());
            }
        }

    }
}
