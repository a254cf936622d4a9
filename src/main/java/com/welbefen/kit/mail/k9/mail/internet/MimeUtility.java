package com.welbefen.kit.mail.k9.mail.internet;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * Helpers for MIME headers and types.
 */
public class MimeUtility {
    public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";

    /**
     * Extension and MIME type pairs used before the platform's table, which may not know them.
     */
    private static final String[][] MIME_TYPE_BY_EXTENSION = {
            {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"csv", "text/csv"},
            {"xml", "text/xml"}, {"ics", "text/calendar"}, {"vcf", "text/x-vcard"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"webp", "image/webp"},
            {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"}, {"mov", "video/quicktime"},
            {"wmv", "video/x-ms-wmv"}, {"mkv", "video/x-matroska"},
            {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"amr", "audio/amr"}, {"m4a", "audio/mp4"},
            {"pdf", "application/pdf"}, {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"}, {"apk", "application/vnd.android.package-archive"},
            {"eml", "message/rfc822"},
    };

    /**
     * Bytes copied so far by the attachment download running now; progress bars poll it.
     */
    private static volatile int sFilledBytes;

    /**
     * The parts of a stored message that are files rather than its text.
     */
    public static class ExtractedParts {
        public final List<Part> attachments;

        ExtractedParts(List<Part> attachments) {
            this.attachments = attachments;
        }
    }

    /**
     * Joins folded header lines and decodes RFC 2047 words, e.g. "=?UTF-8?B?5L2g5aW9?=" gives
     * "你好". Text that is not encoded comes back unfolded; null stays null.
     */
    public static String unfoldAndDecode(String s) {
        if (s == null) {
            return null;
        }
        String unfolded = s.replaceAll("\r?\n[ \t]", " ").replaceAll("\r?\n", "");
        try {
            return javax.mail.internet.MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            return unfolded;
        }
    }

    /**
     * A parameter of a header such as Content-Type or Content-Disposition, without quotes;
     * RFC 2231 values ({@code filename*=UTF-8''...}) are decoded. With a null name, the value in
     * front of the parameters ("image/png" of "image/png; name=a.png"). Null when absent.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        int semicolon = header.indexOf(';');
        if (name == null) {
            return (semicolon == -1 ? header : header.substring(0, semicolon)).trim();
        }
        if (semicolon == -1) {
            return null;
        }
        try {
            return new ParameterList(header.substring(semicolon)).get(name.toLowerCase(Locale.US));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The type to open a file with: the given type, unless it is missing or the generic binary
     * type, in which case the type is guessed from the file name.
     */
    public static String getMimeTypeForViewing(String mimeType, String name) {
        if (TextUtils.isEmpty(mimeType) || DEFAULT_ATTACHMENT_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            return getMimeTypeByExtension(name);
        }
        return mimeType;
    }

    /**
     * The MIME type for a file name's extension; the generic binary type when unknown.
     */
    public static String getMimeTypeByExtension(String filename) {
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot != -1 && dot < filename.length() - 1) {
                String extension = filename.substring(dot + 1).toLowerCase(Locale.US);
                for (String[] pair : MIME_TYPE_BY_EXTENSION) {
                    if (pair[0].equals(extension)) {
                        return pair[1];
                    }
                }
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (type != null) {
                    return type;
                }
            }
        }
        return DEFAULT_ATTACHMENT_MIME_TYPE;
    }

    /**
     * The usual file extension (without dot) for a MIME type, or null when unknown.
     */
    public static String getExtensionByMimeType(String mimeType) {
        String type = getHeaderParameter(mimeType, null);
        if (type == null) {
            return null;
        }
        type = type.toLowerCase(Locale.US);
        for (String[] pair : MIME_TYPE_BY_EXTENSION) {
            if (pair[1].equals(type)) {
                return pair[0];
            }
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }

    /**
     * True when the text is made of ASCII letters and digits only, e.g. "A" or "7".
     */
    public static boolean isNumeric(CharSequence s) {
        return s != null && s.toString().matches("[0-9A-Za-z]+");
    }

    /**
     * True when every character is a Chinese ideograph.
     */
    public static boolean isChinese(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(s.charAt(i));
            if (block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    && block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    && block != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return false;
            }
        }
        return true;
    }

    public static int getFilledBytes() {
        return sFilledBytes;
    }

    /**
     * Copies an attachment's content, counting the bytes in {@link #getFilledBytes()} from zero.
     */
    public static long copyCounting(InputStream in, OutputStream out) throws IOException {
        sFilledBytes = 0;
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            sFilledBytes = (int) Math.min(total, Integer.MAX_VALUE);
        }
        return total;
    }

    /**
     * The attachment parts of a stored message (a draft or any other), inline images included.
     */
    public static ExtractedParts extractPartsFromDraft(Message message) throws MessagingException {
        return new ExtractedParts(new ArrayList<Part>(message.getAttachments()));
    }

    /**
     * True for a part shown inside the message text (an inline part with a Content-ID, such as an
     * embedded image) rather than offered as a file.
     */
    public static boolean inlineAttachment(Part part) throws MessagingException {
        String disposition = getHeaderParameter(part.getDisposition(), null);
        return disposition != null && disposition.equalsIgnoreCase("inline") && part.getContentId() != null;
    }
}
