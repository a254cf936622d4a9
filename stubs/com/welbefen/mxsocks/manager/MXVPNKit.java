// Stand-in for the outside app-tunnel library's MXVPNKit (com.welbefen.mxsocks), which the kit loads by
// reflection (MXKit.proxyServerReady, WBSysUtils.checkVPNExit): only the members the kit calls. On first
// use it starts, once per process, a local HTTP forwarding proxy on 127.0.0.1 at a free port and hands
// the port to the kit (MXKit.setProxyPort); checkProxyServer answers whether it is listening. The proxy
// forwards each request to its target (absolute-form or origin-form request line, request body and
// response streamed, one request per connection: "Connection: close" both ways) and tunnels CONNECT.
package com.welbefen.mxsocks.manager;

import com.welbefen.kit.MXKit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MXVPNKit {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mxsocks-proxy");
        t.setDaemon(true);
        return t;
    });

    private static ServerSocket server;

    public MXVPNKit() {
    }

    /** Starts the proxy on first use, hands its port to the kit; true while it is listening. */
    public Boolean checkProxyServer() {
        ServerSocket listening = listening();
        if (listening == null) {
            return false;
        }
        MXKit kit = MXKit.getInstance();
        if (kit.getProxyPort() != listening.getLocalPort()) {
            kit.setProxyPort(listening.getLocalPort());
        }
        return true;
    }

    private static synchronized ServerSocket listening() {
        if (server == null || server.isClosed()) {
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                server = null;
                return null;
            }
            ServerSocket accepting = server;
            Thread acceptor = new Thread(() -> accept(accepting), "mxsocks-accept");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return server;
    }

    private static void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                WORKERS.execute(() -> serve(client));
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    try {
                        listening.close();
                    } catch (IOException ignored) {
                        // closed all the same
                    }
                }
            }
        }
    }

    private static void serve(Socket client) {
        Socket upstream = null;
        try {
            client.setTcpNoDelay(true);
            InputStream in = new java.io.BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            List<String> head = readHead(in);
            if (head == null || head.isEmpty()) {
                return;
            }
            String[] line = head.get(0).split(" ");
            if (line.length != 3) {
                fail(out, 400, "Bad Request");
                return;
            }
            String method = line[0];
            String target = line[1];
            String host;
            int port;
            String path;
            if (method.equalsIgnoreCase("CONNECT")) {
                int colon = target.lastIndexOf(':');
                host = colon < 0 ? target : target.substring(0, colon);
                port = colon < 0 ? 443 : Integer.parseInt(target.substring(colon + 1));
                path = null;
            } else if (target.regionMatches(true, 0, "http://", 0, 7)) {
                URI uri = URI.create(target);
                host = uri.getHost();
                port = uri.getPort() < 0 ? 80 : uri.getPort();
                path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            } else {
                String hostHeader = header(head, "Host");
                if (hostHeader == null) {
                    fail(out, 400, "Bad Request");
                    return;
                }
                int colon = hostHeader.lastIndexOf(':');
                boolean hasPort = colon > 0 && hostHeader.indexOf(']', colon) < 0;
                host = hasPort ? hostHeader.substring(0, colon) : hostHeader;
                port = hasPort ? Integer.parseInt(hostHeader.substring(colon + 1).trim()) : 80;
                path = target;
            }
            upstream = new Socket();
            try {
                upstream.connect(new InetSocketAddress(host, port), 15000);
            } catch (IOException e) {
                fail(out, 502, "Bad Gateway");
                return;
            }
            upstream.setTcpNoDelay(true);
            if (path == null) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                tunnel(client, in, upstream);
                return;
            }
            forward(client, in, out, upstream, method, path, line[2], head);
        } catch (IOException | RuntimeException e) {
            // the client sees its connection end
        } finally {
            close(upstream);
            close(client);
        }
    }

    /** One request and its response, "Connection: close" on both sides. */
    private static void forward(Socket client, InputStream in, OutputStream out, Socket upstream, String method,
                                String path, String version, List<String> head) throws IOException {
        InputStream upIn = new java.io.BufferedInputStream(upstream.getInputStream());
        OutputStream upOut = upstream.getOutputStream();
        StringBuilder request = new StringBuilder(method).append(' ').append(path).append(' ').append(version).append("\r\n");
        for (String field : head.subList(1, head.size())) {
            if (!hopByHop(field)) {
                request.append(field).append("\r\n");
            }
        }
        request.append("Connection: close\r\n\r\n");
        upOut.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        upOut.flush();
        // the request body goes on beside the response (an "Expect: 100-continue" client waits for the 100)
        Future<?> body = WORKERS.submit(() -> {
            try {
                copyBody(head, in, upOut, false);
                upOut.flush();
            } catch (IOException e) {
                // the client broke off its request: so does the proxy, as the client's own end would
                close(upstream);
            }
            return null;
        });
        List<String> response;
        int status;
        do {
            response = readHead(upIn);
            if (response == null || response.isEmpty()) {
                throw new IOException("no response from upstream");
            }
            String[] statusLine = response.get(0).split(" ", 3);
            status = Integer.parseInt(statusLine[1]);
            StringBuilder answer = new StringBuilder(response.get(0)).append("\r\n");
            for (String field : response.subList(1, response.size())) {
                if (status < 200 || !hopByHop(field)) {
                    answer.append(field).append("\r\n");
                }
            }
            if (status >= 200) {
                answer.append("Connection: close\r\nProxy-Connection: close\r\n");
            }
            out.write(answer.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } while (status < 200);
        boolean noBody = method.equalsIgnoreCase("HEAD") || status == 204 || status == 304;
        if (!noBody) {
            copyBody(response, upIn, out, true);
        }
        out.flush();
        client.shutdownOutput();
        try {
            body.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            body.cancel(true);
        }
    }

    /** Copies a message body framed as its head says (length, chunks, or, for a response, to the end). */
    private static void copyBody(List<String> head, InputStream from, OutputStream to, boolean response) throws IOException {
        String encoding = header(head, "Transfer-Encoding");
        String length = header(head, "Content-Length");
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String size = readLine(from);
                if (size == null) {
                    throw new IOException("chunked body ended early");
                }
                to.write((size + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                int semicolon = size.indexOf(';');
                long n = Long.parseLong((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
                if (n == 0) {
                    String trailer;
                    do {
                        trailer = readLine(from);
                        if (trailer == null) {
                            break;
                        }
                        to.write((trailer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    } while (!trailer.isEmpty());
                    to.flush();
                    return;
                }
                copy(from, to, n);
                String end = readLine(from);
                to.write(((end == null ? "" : end) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                to.flush();
            }
        } else if (length != null) {
            copy(from, to, Long.parseLong(length.trim()));
        } else if (response) {
            copy(from, to, Long.MAX_VALUE);
        }
    }

    /** Copies n bytes (a shorter stream is an error) or, for Long.MAX_VALUE, to the end. */
    private static void copy(InputStream from, OutputStream to, long n) throws IOException {
        byte[] buffer = new byte[16384];
        while (n > 0) {
            int read = from.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (read < 0) {
                if (n != Long.MAX_VALUE) {
                    throw new IOException("the body ended early");
                }
                break;
            }
            to.write(buffer, 0, read);
            to.flush();
            n -= read;
        }
    }

    /** Bytes both ways until either side ends (an https tunnel). */
    private static void tunnel(Socket client, InputStream in, Socket upstream) throws IOException {
        InputStream upIn = upstream.getInputStream();
        OutputStream upOut = upstream.getOutputStream();
        OutputStream out = client.getOutputStream();
        Future<?> up = WORKERS.submit(() -> {
            try {
                copy(in, upOut, Long.MAX_VALUE);
                upstream.shutdownOutput();
            } catch (IOException e) {
                // the other direction ends the tunnel
            }
            return null;
        });
        try {
            copy(upIn, out, Long.MAX_VALUE);
            client.shutdownOutput();
        } catch (IOException e) {
            // ends the tunnel
        }
        try {
            up.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            up.cancel(true);
        }
    }

    private static boolean hopByHop(String field) {
        int colon = field.indexOf(':');
        String name = (colon < 0 ? field : field.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        return name.equals("connection") || name.equals("proxy-connection") || name.equals("keep-alive")
                || name.equals("proxy-authorization");
    }

    private static String header(List<String> head, String name) {
        for (String field : head.subList(1, head.size())) {
            int colon = field.indexOf(':');
            if (colon > 0 && field.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return field.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The start line and header fields up to the empty line; null at the end of the stream. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> head = new ArrayList<>();
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                if (head.isEmpty()) {
                    continue;
                }
                return head;
            }
            head.add(line);
        }
        return head.isEmpty() ? null : head;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private static void fail(OutputStream out, int status, String reason) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n"
                + "Proxy-Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed all the same
            }
        }
    }
}
