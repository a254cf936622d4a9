package com.welbefen.kit.internal.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welbefen.kit.R;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Files as the kit handles them: MIME types guessed from names and sorted into catalogs
 * (image, video, audio, doc, file), sizes in readable units, and copying, deleting, zipping and
 * unzipping of files and folders.
 */
public class FileUtils {

    private static final Map<String, String> MIME = new HashMap<String, String>();

    static {
        String[] pairs = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp",
                "mov", "video/quicktime", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
                "amr", "audio/amr", "mp3", "audio/mpeg", "wav", "audio/x-wav", "aac", "audio/aac",
                "m4a", "audio/mp4", "txt", "text/plain", "html", "text/html", "htm", "text/html",
                "pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "zip", "application/zip", "apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The MIME type for a file name by its extension; "application/octet-stream" when unknown. */
    public static String guessContentTypeFromName(String name) {
        if (name != null) {
            int dot = name.lastIndexOf('.');
            String type = dot < 0 ? null : MIME.get(name.substring(dot + 1).toLowerCase(Locale.US));
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(name);
            }
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    public static boolean isPicture(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isVideo(String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }

    public static boolean isAudio(String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }

    public static boolean isTxt(String path, String contentType) {
        return is(path, contentType, "text/plain", "txt");
    }

    public static boolean isMsWord(String path, String contentType) {
        return is(path, contentType, "msword", "doc") || is(path, contentType, "wordprocessingml", "docx");
    }

    public static boolean isMsExcel(String path, String contentType) {
        return is(path, contentType, "ms-excel", "xls") || is(path, contentType, "spreadsheetml", "xlsx");
    }

    public static boolean isMsPPT(String path, String contentType) {
        return is(path, contentType, "ms-powerpoint", "ppt") || is(path, contentType, "presentationml", "pptx");
    }

    public static boolean isPDF(String path, String contentType) {
        return is(path, contentType, "pdf", "pdf");
    }

    private static boolean is(String path, String contentType, String typePart, String extension) {
        if (contentType != null && contentType.toLowerCase(Locale.US).contains(typePart)) {
            return true;
        }
        return path != null && path.toLowerCase(Locale.US).endsWith("." + extension);
    }

    /** "image", "video", "audio", "doc" (office, PDF and text) or "file". */
    public static String getCatalogFromContentType(String contentType) {
        if (isPicture(contentType)) {
            return "image";
        }
        if (isVideo(contentType)) {
            return "video";
        }
        if (isAudio(contentType)) {
            return "audio";
        }
        if (isTxt(null, contentType) || isMsWord(null, contentType) || isMsExcel(null, contentType)
                || isMsPPT(null, contentType) || isPDF(null, contentType)) {
            return "doc";
        }
        return "file";
    }

    /** The server's default thumbnail (a path on the server host) for the type's catalog. */
    public static String getDefaultThumbnailFromContentType(String contentType) {
        return "/images/" + getCatalogFromContentType(contentType) + ".png";
    }

    public static int getFileIconByContentType(String contentType) {
        return isPicture(contentType) ? R.drawable.mx_file_image_90x90 : R.drawable.mx_file_attach_90x90;
    }

    /** Icon for the type name the cloud drive sends ("image", "folder", a MIME type...). */
    public static int getFileIconByServerType(String type) {
        if (type == null) {
            return R.drawable.mx_file_attach_90x90;
        }
        if (type.contains("folder") || type.contains("dir") || type.contains("group")) {
            return R.drawable.mx_ic_fp_file;
        }
        return type.contains("image") ? R.drawable.mx_file_image_90x90 : R.drawable.mx_file_attach_90x90;
    }

    /** The last segment of the URL's path, without the query. */
    public static String getFileNameByUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file behind a video path (a file path or file/content URI) when it is a video, else null. */
    public static String getVideoFilePath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String filePath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        if (path.startsWith("content:")) {
            // the media store keeps a content URI's file path in its DATA column
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(path),
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                filePath = cursor != null && cursor.moveToFirst() && cursor.getString(0) != null
                        ? cursor.getString(0) : "";
            }
        }
        File file = new File(filePath);
        return file.isFile() && isVideo(guessContentTypeFromName(file.getName())) ? file.getAbsolutePath() : null;
    }

    /** "512B", "1.5KB", "2.3MB", "1.1GB". */
    public static String bytesToHuman(long size) {
        return human(size, "B", "KB", "MB", "GB");
    }

    /** The short form: "512B", "1.5K", "2.3M", "1.1G". */
    public static String bytesToHuman2(long size) {
        return human(size, "B", "K", "M", "G");
    }

    private static String human(long size, String... units) {
        if (size < 1024) {
            return size + units[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /** Megabytes with one decimal ("0.0M" for nothing), gigabytes from 1 GB up. */
    public static String byteConvert(long size) {
        double mb = size / 1024.0 / 1024.0;
        return mb >= 1024 ? String.format(Locale.US, "%.1fG", mb / 1024) : String.format(Locale.US, "%.1fM", mb);
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /** Total size in bytes of a file or of everything under a folder. */
    public static long getFloderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFloderSize(child);
            }
        }
        return size;
    }

    /** Size of the recorded voice files. */
    public static long getAudioFileSize(Context context) {
        return getFloderSize(context.getDir("voice", Context.MODE_PRIVATE));
    }

    public static void deleteAudioFiles(Context context) {
        deleteSubFileOrDirectory(context.getDir("voice", Context.MODE_PRIVATE), false);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFileOrDirectory(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        deleteSubFileOrDirectory(file, true);
        file.delete();
    }

    /** Deletes what a folder holds; the folder itself too when deleteSelf. */
    public static void deleteSubFileOrDirectory(File dir, boolean deleteSelf) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child);
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /** Deletes the files under a folder (in subfolders too), keeping the folders. */
    public static void deleteFloderFile(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        if (dir.isFile()) {
            dir.delete();
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFloderFile(child);
            }
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(source);
        try {
            writeToLocalFile(target, in);
        } finally {
            in.close();
        }
    }

    /** Copies a file, or a folder with everything in it, to the target path. */
    public static void copyFileOrDir(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyFileOrDir(child, new File(target, child.getName()));
                }
            }
        } else {
            copyFile(source, target);
        }
    }

    /** Writes the stream to the file, replacing it (a failure is logged); the stream is not closed. */
    public static void writeToLocalFile(File file, InputStream in) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copy(in, out);
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        } finally {
            closeQuietly(out);
        }
    }

    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String loadFileContent(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                copy(in, out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Zips a file or a folder (entries relative to it) into zipPath. */
    public static void zip(String sourcePath, String zipPath) throws IOException {
        File source = new File(sourcePath);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            zip(out, source, source.isDirectory() ? "" : source.getName());
        } finally {
            out.close();
        }
    }

    private static void zip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zip(out, child, name.isEmpty() ? child.getName() : name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /** Unpacks the zip into the folder; entries that would land outside it are refused. */
    public static void unzipFile(String zipPath, String targetDir) throws IOException {
        File root = new File(targetDir).getCanonicalFile();
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(root, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    writeToLocalFile(out, in);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Installs a downloaded web app: the zip is unpacked (in tempPath, which is
     * "<web-app install root>/tmp/<appId>") over the app's folder under the install root, and kept
     * as versionCode.zip in the folder holding its plugin.properties, for later patch upgrades.
     */
    public static void installAppPackage(String zipPath, String tempPath, String appId, int versionCode) throws IOException {
        File staging = new File(tempPath, "unzip");
        deleteFileOrDirectory(staging);
        unzipFile(zipPath, staging.getAbsolutePath());
        File target = new File(new File(tempPath).getParentFile().getParentFile(), appId);
        deleteFileOrDirectory(target);
        copyFileOrDir(staging, target);
        deleteFileOrDirectory(staging);
        File appDir = target;
        File[] children = target.listFiles();
        if (!new File(target, "plugin.properties").exists() && children != null) {
            for (File child : children) {
                if (new File(child, "plugin.properties").exists()) {
                    appDir = child;
                }
            }
        }
        copyFile(new File(zipPath), new File(appDir, versionCode + ".zip"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // nothing left to write
            }
        }
    }
}
