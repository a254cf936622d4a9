/*
 * Downloads a URL into a file under savePath and reports start, progress and completion to a
 * DownloadListener. startDownload checks external storage and then runs three steps in order.
 * createDownloadRelative opens the connection, turns error statuses into DownloadException,
 * settles the file name and opens the output stream. writeAndDownloadFile copies the body and
 * reports progress, and closeDownloadRelative flushes and closes both streams. The streams, file,
 * size and progress are kept in fields that these steps share, so one instance serves one download
 * at a time. setContext must be called before startDownload, because the context is read for the
 * trust store, the token, VPN settings and string resources.
 */
package com.welbefen.kit.internal.common.assist;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.downloader.AndroidHttpClient;
import com.welbefen.kit.internal.core.downloader.DownloadException;
import com.welbefen.kit.internal.core.http.KeyStoreUtils;
import com.welbefen.kit.internal.core.http.MXCustomTrustManager;
import com.welbefen.kit.internal.core.http.MXTls12SocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.util.Strings;

public class DefaultDownloader {

    /**
     * True when the server sent a positive Content-Length. Progress is then a percentage;
     * otherwise it is a running byte count.
     */
    private boolean          isCanProgress      = true;

    /**
     * Starts true. It is set false when a 400, 401, 403 or 404 response produced a specific
     * message, so callers of isGenericError can tell a server-explained failure from other errors.
     * It is set true again when the first connection returns 200.
     */
    private boolean          isGenericErrorFlag = true;

    private FileOutputStream fileOutputStream;

    private InputStream      inputStream;

    private long             fileSize;

    private File             saveFile;

    private File             savePath;

    /**
     * Last value sent to onDownloading. It is reset to -1 before each copy, so the first chunk
     * always reports.
     */
    private long             lastProgress;

    private long             downFileSize;

    private String           saveFileName;

    private RequestParams    mParams;

    private DownloadListener downloadListener;

    private Context          mContext;

    /**
     * Hostname check set on HTTPS connections. It defers to HttpsURLConnection's default verifier,
     * so hostnames are checked the standard way.
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

                                                    public boolean verify(String hostname,
                                                            SSLSession session) {
                                                        return HttpsURLConnection
                                                                .getDefaultHostnameVerifier()
                                                                .verify(hostname, session);
                                                    }

                                                };

    public DefaultDownloader(File savePath, String saveFileName, DownloadListener downloadListener) {
        this.savePath = savePath;
        this.saveFileName = saveFileName;
        this.downloadListener = downloadListener;
    }

    /**
     * Called directly on the downloading thread. onDownloadStart fires once the name and type are
     * known, onDownloading fires when the computed progress value changes, and onDownloadComplete
     * fires after the body is fully written.
     */
    public interface DownloadListener {

        /* 下载启动后的操纵 */
        public void onDownloadStart(FilePO filePO);

        /* 开始下载后的操纵 */
        public void onDownloading(long progress, boolean canProgress);

        public void onDownloadComplete(File file);

    }

    /**
     * Fails at once with a DownloadException when external storage is not mounted. Any IOException
     * from the download steps, including a malformed URL, is rethrown as a DownloadException
     * carrying its message.
     */
    public void startDownload(String url, String cookie) throws DownloadException {
        // 判断SDCard是否存在
        if (!isMountedSdCard()) {
            throw new DownloadException("未插入SD卡，无法下载文件");
        } else {

            try {
                downloadProcessing(url, cookie);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw new DownloadException(e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                throw new DownloadException(e.getMessage());
            }
        }
    }

    /**
     * Order matters: the write step needs the streams opened by the create step, and the close
     * step needs both.
     */
    private void downloadProcessing(String url, String cookie) throws IOException,
            DownloadException {
        createDownloadRelative(url, cookie);
        writeAndDownloadFile();
        closeDownloadRelative();
    }

    /**
     * Reflects the last response handled by createDownloadRelative; see isGenericErrorFlag.
     */
    public boolean isGenericError() {
        return this.isGenericErrorFlag;
    }

    private void createDownloadRelative(final String url, final String cookie) throws IOException,
            DownloadException {
        HttpURLConnection connection = buildHttpUrlConnection(url, cookie);
        // 判断网络连接是否成功
        if (!isConnectSuccess(connection)) {

            String versionname = MXKit.getInstance().getAppVersionName();

            // The user agent is the app name plus version, with 1.0.0 when the version name is
            // null or empty.
            AndroidHttpClient httpclient = AndroidHttpClient.newInstance("WelbefenMessenger/"
                    + (versionname == null || "".equals(versionname) ? "1.0.0" : versionname),
                    mContext);

            // A failure while setting the proxy is swallowed, and the GET below still runs.
            if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
                try {
                     MXKit.getInstance().setHttpClientProxy(httpclient);

                } catch (Exception e1) {

                }

            }

            UserAccount account = MXCacheManager.getInstance().getCurrentUser();

            UserToken userToken = MXPreferenceEngine.getInstance(mContext).getUserToken();

            try {
                HttpGet httpGet = new HttpGet(url);

                // Auth and network headers are sent only when both a cached user and a stored
                // token exist. The bearer header also needs a non-empty token, and DOMAIN-ID needs
                // a positive domain id.
                if (account != null && userToken != null) {
                    if (userToken.getAccess_token() != null
                            && !"".equals(userToken.getAccess_token())) {
                        httpGet.addHeader("Authorization", "Bearer "
                                + userToken.getAccess_token());
                    }
                    httpGet.addHeader("NETWORK-ID", String.valueOf((account.getCurrentIdentity()
                            .getNetwork_id())));
                    int currentDomainId = MXKit.getInstance().getCurrentDomainId(mContext);
                    if (currentDomainId > 0) {
                        httpGet.addHeader("DOMAIN-ID", String.valueOf(currentDomainId));
                    }
                    httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    HashMap<String, String> customHeaders = MXKit.getInstance().getCustomHeaders(
                            url);
                    if (customHeaders != null && customHeaders.size() > 0) {
                        for (Map.Entry<String, String> customHeader : customHeaders.entrySet()) {
                            httpGet.addHeader(customHeader.getKey(), customHeader.getValue());
                        }
                    }

                }

                HttpResponse httpResponse = httpclient.execute(httpGet);

                // The status tested comes from the first connection, while the message body comes
                // from httpResponse.
                int responseCode = connection.getResponseCode();

                if (responseCode == 404) {
                    isGenericErrorFlag = false;
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    // EntityUtils decodes as ISO-8859-1 when the entity names no charset. Taking
                    // those characters back as bytes and reading them as UTF-8 recovers UTF-8
                    // message text.
                    result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
                    if (!TextUtils.isEmpty(result))
                        throw new DownloadException(result);
                    else {
                        throw new DownloadException(mContext.getString(R.string.mx_file_download_error_404));
                    }
                } else if (responseCode == 400) {
                    isGenericErrorFlag = false;
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
                    if (!TextUtils.isEmpty(result))
                        throw new DownloadException(result);
                    else {
                        throw new DownloadException(mContext.getString(R.string.mx_file_download_error_400));
                    }
                } else if (responseCode == 401) {
                    isGenericErrorFlag = false;
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
                    if (!TextUtils.isEmpty(result))
                        throw new DownloadException(result);
                    else {
                        throw new DownloadException(mContext.getString(R.string.mx_file_download_error_401));
                    }
                } else if (responseCode == 403) {
                    isGenericErrorFlag = false;
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
                    if (!TextUtils.isEmpty(result))
                        throw new DownloadException(result);
                    else {
                        throw new DownloadException(mContext.getString(R.string.mx_file_download_error_403));
                    }
                } else {
                    // Any other status throws IOException. The generic catch below logs and drops
                    // it, so control falls through to reading the connection's stream.
                    throw new IOException();
                }

            } catch (DownloadException e) {
                // Rethrown so the status-specific message reaches startDownload's caller.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();

            }

        } else {
            isGenericErrorFlag = true;
        }
        // The charset stays UTF-8 unless Content-Type holds the exact text ;charset=. For example,
        // text/plain;charset=GBK gives GBK, while text/html; charset=GBK, with a space, keeps
        // UTF-8.
        String charset = "UTF-8";
        String contentType = connection.getContentType();
        if (contentType != null && !"".equals(contentType) && contentType.indexOf(";charset=") != -1) {
            charset = contentType.substring(contentType.indexOf(";charset=") + ";charset=".length());
        }
        inputStream = connection.getInputStream();
        // The server's naming replaces the given name when that name is empty or has no dot. For
        // example, report is replaced but report.pdf is kept.
        boolean missingExtension = !TextUtils.isEmpty(saveFileName)
                && !saveFileName.contains(".");
        if (TextUtils.isEmpty(saveFileName) || missingExtension) {
            String contentDisposition = connection.getHeaderField("Content-disposition");
            if (!Strings.isEmpty(contentDisposition)) {
                String filename = "filename=";
                // Quotes and spaces are stripped, and the extended filename*=UTF-8'' form becomes
                // filename=. So attachment; filename="a b.pdf" becomes attachment;filename=ab.pdf,
                // and ab.pdf is taken after filename=.
                contentDisposition = contentDisposition.replaceAll("\"", "").replaceAll(" ", "").trim()
                        .replace("filename*=UTF-8''", "filename=");
                if (contentDisposition.contains("filename = ")) {
                    filename = "filename = ";
                }

                contentDisposition = contentDisposition.replaceAll("\"", "");
                saveFileName = contentDisposition.substring(contentDisposition
                        .indexOf(filename) + filename.length());

                boolean canEncodeISO = Charset.forName("ISO-8859-1").newEncoder()
                        .canEncode(saveFileName);

                boolean canEncodeContentType = Charset.forName(charset).newEncoder()
                        .canEncode(saveFileName);

                // A name holding characters outside ISO-8859-1 that the charset can encode is
                // already text and is only URL-decoded. Otherwise its characters are taken as raw
                // bytes, decoded with the charset, and then URL-decoded.
                if (!canEncodeISO && canEncodeContentType) {

                    saveFileName = URLDecoder.decode(saveFileName, charset);
                } else {
                    byte[] saveFileName_byte = saveFileName.getBytes("ISO-8859-1");
                    saveFileName = new String(saveFileName_byte, charset);
                    saveFileName = URLDecoder.decode(saveFileName, charset);
                }

            } else {
                String temp = url.substring(url.lastIndexOf("/") + 1, url.length());
                byte[] byp = temp.getBytes("ISO-8859-1");
                String f = new String(byp, charset);
                saveFileName = URLDecoder.decode(f, charset);
            }

            // Remaining fallbacks, in order: a type sniffed from the stream, FileUtils' name from
            // the URL, then the current time in milliseconds. guessContentTypeFromStream returns
            // null for a stream without mark support.
            if (TextUtils.isEmpty(saveFileName)) {
                saveFileName = HttpURLConnection.guessContentTypeFromStream(inputStream);
            }

            if (TextUtils.isEmpty(saveFileName)) {
                saveFileName = FileUtils.getFileNameByUrl(url);
            }

            if (TextUtils.isEmpty(saveFileName)) {
                saveFileName = System.currentTimeMillis() + "";
            }
        }

        // Type, catalog and thumbnail are derived from the final name, not from the server's
        // Content-Type.
        contentType = FileUtils.guessContentTypeFromName(saveFileName);

        String catalog = FileUtils.getCatalogFromContentType(contentType);
        String thumbnail_url = FileUtils.getDefaultThumbnailFromContentType(contentType);

        // The name is adjusted by WBSysUtils against the directory path before the File is built.
        // If a file of that name exists it is deleted, and the FileOutputStream below creates it
        // again, empty.
        saveFileName = WBSysUtils.getSaveFileName(savePath.getAbsolutePath(), saveFileName);
        saveFile = new File(savePath, saveFileName);
        if (saveFile.exists()) {
            saveFile.delete();
        } else {
            saveFile.createNewFile();
        }

        // getContentLength returns -1 when the length is unknown. Any value of zero or less is
        // stored as 0 and turns percentage progress off.
        fileSize = connection.getContentLength();
        if (fileSize > 0) {
            isCanProgress = true;
        } else {
            fileSize = 0;
            isCanProgress = false;
        }
        FilePO wbf = new FilePO();

        wbf.setCatalog(catalog);
        wbf.setDownload_url(url);
        wbf.setName(saveFileName);
        wbf.setContent_type(contentType);
        wbf.setDownload_at(System.currentTimeMillis());
        wbf.setThumbnail_url(thumbnail_url);

        // The listener receives the FilePO before the output stream is opened and before any bytes
        // are written.
        downloadListener.onDownloadStart(wbf);
        fileOutputStream = new FileOutputStream(saveFile);
    }

    /**
     * Copies in 1 KB chunks, adding each count to downFileSize and passing the new progress value
     * on. Completion fires once read returns -1.
     */
    private void writeAndDownloadFile() throws IOException {
        byte[] buffer = new byte[1024];
        int byteCount = -1;
        lastProgress = -1;
        downFileSize = 0;
        while ((byteCount = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, byteCount);
            downFileSize += byteCount;
            transferProgressToListener(calculateProgress(downFileSize));
        }
        if (byteCount == -1) {
            downloadListener.onDownloadComplete(saveFile);
        }
    }

    private void transferProgressToListener(long progress) {
        if (downloadListener == null) {
            return;
        }
        if (isProgressChange(progress)) {
            downloadListener.onDownloading(progress, isCanProgress);
        }
    }

    /**
     * Records the value only when it differs, so successive values 25, 25, 26 report just 25 and
     * 26.
     */
    private boolean isProgressChange(long progress) {
        if (lastProgress != progress) {
            lastProgress = progress;
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a known size, 512 of 2048 bytes gives 25 (a percentage, truncated). With an unknown
     * size fileSize is 0, so the byte count itself, such as 512, is returned.
     */
    private long calculateProgress(long downSize) {
        if (isCanProgress) {
            return (long) ((downSize * 100.00d) / (double) fileSize);
        } else {
            return fileSize + downSize;
        }
    }

    /**
     * Flushes and closes the output before the input. It is reached only after a full copy.
     */
    private void closeDownloadRelative() throws IOException {
        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();
    }

    /**
     * Uses the interceptor's URL when one is set and picks TLS and proxy handling by scheme. It
     * then sets request headers in this order: cookie, RequestParams method and headers,
     * NETWORK_ID, bearer token, and User-Agent last. A later setRequestProperty replaces an
     * earlier value for the same key.
     */
    private HttpURLConnection buildHttpUrlConnection(final String url, String cookie)
            throws IOException {
        HttpURLConnection con = null;
        URL sourceUrl = null;

        MXKit.Interceptor interceptor = MXKit.getInstance().getInterceptor();

        if (interceptor != null) {
            sourceUrl = interceptor.createUrl(url);
        } else {
            sourceUrl = new URL(url);
        }

        // The scheme test reads the raw url string. The VPN branches open an encoded form of the
        // raw url rather than the interceptor's URL.
        if (url.startsWith("https")) {

            try {

                KeyStore localTrustStore = KeyStoreUtils.getTrustStore(mContext);

                TrustManager[] customTrustManager = { new MXCustomTrustManager(localTrustStore) };

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, customTrustManager, null);

                // This sets the process-wide default factory, so every HttpsURLConnection created
                // afterwards uses the custom trust manager, not just this one.
                HttpsURLConnection
                        .setDefaultSSLSocketFactory(new MXTls12SocketFactory(sslContext
                                .getSocketFactory()));

                HttpsURLConnection httpsCon;
                if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
                    // Uri.encode keeps the listed characters as they are, so separators and
                    // existing % escapes survive while spaces and other characters are
                    // percent-encoded.
                    String sourceURL = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                    URL ppURL = new URL(sourceURL);
                    httpsCon = MXKit.getInstance().setHttpsURLConnectionProxy(ppURL);

                } else {
                    httpsCon = (HttpsURLConnection) sourceUrl.openConnection();
                }
                con = httpsCon;
                httpsCon.setHostnameVerifier(DO_NOT_VERIFY);

            } catch (Exception e) {
                e.printStackTrace();
                con = (HttpsURLConnection) sourceUrl.openConnection();
            }

        } else {
            if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
                String sourceURL = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                URL ppURL = new URL(sourceURL);
                con = MXKit.getInstance().setHttpURLConnectionProxy(ppURL);

            } else {
                con = (HttpURLConnection) sourceUrl.openConnection();
            }
        }
        if (cookie != null && !"".equals(cookie)) {
            con.setRequestProperty("Cookie", cookie);
        }
        if (mParams != null) {
            MXMethod type = mParams.getRequestType();
            if (type != null) {
                con.setRequestMethod(type.name());
            }
            Map<String, String> headers = mParams.getHeaders();
            if (headers != null && headers.size() != 0) {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    String value = headers.get(key);
                    con.setRequestProperty(key, value);
                }
            }

        }
        final UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // The header name here is NETWORK_ID, while the fallback GET in createDownloadRelative
        // sends NETWORK-ID.
        if (account != null && account.getCurrentIdentity() != null)
            con.setRequestProperty("NETWORK_ID", String.valueOf(account.getCurrentIdentity()
                    .getNetwork_id()));
        UserToken userToken = MXPreferenceEngine.getInstance(mContext).getUserToken();

        if (userToken != null && userToken.getAccess_token() != null) {
            con.setRequestProperty("Authorization", "Bearer " + userToken.getAccess_token());
        }
        addMXUseAgent(con);
        return con;
    }

    private void addMXUseAgent(HttpURLConnection conn) {
        conn.setRequestProperty("User-Agent", MXKit.getInstance().getUseragent());
    }

    /**
     * Only 200 counts as success; other 2xx codes such as 206 take the error path.
     */
    private boolean isConnectSuccess(HttpURLConnection con) throws IOException {
        return con.getResponseCode() == HttpStatus.SC_OK;
    }

    /**
     * Only MEDIA_MOUNTED passes, so a read-only mount counts as not mounted.
     */
    private boolean isMountedSdCard() {
        boolean isMounted = false;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Must be called before startDownload. Connection building, proxy checks, the token lookup and
     * error strings all read it.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setRequestParams(RequestParams params) {
        this.mParams = params;
    }

}
