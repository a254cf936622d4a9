package com.welbefen.kit.mail.k9.helper;

import android.database.Cursor;
import android.util.Patterns;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Small helpers for the mail screens.
 */
public class Utility {
    /**
     * Labels of letters, digits and inner hyphens joined by dots, e.g. "mail.a.com". A trailing
     * dot or a leading hyphen fails.
     */
    private static final Pattern HOST_NAME = Pattern.compile(
            "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");

    /**
     * Reply and forward prefixes at the start of a subject, e.g. "Re: ", "Fwd:", "回复："
     */
    private static final Pattern RESPONSE_PREFIX = Pattern.compile(
            "^\\s*(re|fw|fwd|aw|wg|回复|转发)\\s*[:：]\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * True when the field holds something other than white space.
     */
    public static boolean requiredFieldValid(TextView view) {
        return view.getText() != null && view.getText().toString().trim().length() > 0;
    }

    /**
     * True when the field holds a host name or an IP address.
     */
    public static boolean domainFieldValid(TextView view) {
        if (!requiredFieldValid(view)) {
            return false;
        }
        String host = view.getText().toString().trim();
        // Both checks see the trimmed text, so surrounding spaces do not make a host invalid.
        return HOST_NAME.matcher(host).matches() || Patterns.IP_ADDRESS.matcher(host).matches();
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A subject without its reply and forward prefixes: "Re: Fwd: Plans" gives "Plans".
     */
    public static String stripSubject(String subject) {
        if (subject == null) {
            return null;
        }
        String stripped = subject;
        String previous;
        // replaceFirst with the anchored pattern removes one prefix per pass. "Re: Fwd: Plans"
        // takes two passes, and a third finds nothing and ends the loop.
        do {
            previous = stripped;
            stripped = RESPONSE_PREFIX.matcher(stripped).replaceFirst("");
        } while (!stripped.equals(previous));
        return stripped.trim();
    }

    /**
     * The name with characters that file systems refuse (and control characters) made "_".
     */
    public static String sanitizeFilename(String filename) {
        if (filename == null) {
            return null;
        }
        // Each refused character becomes one "_", so the result has the same length as the input.
        return filename.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * A file in the directory with this name, or, when that is taken, "name-1.ext", "name-2.ext"...
     */
    public static File createUniqueFile(File directory, String filename) {
        File file = new File(directory, filename);
        if (!file.exists()) {
            return file;
        }
        // A dot at index 0 is not treated as the start of an extension: ".profile" gives
        // ".profile-1".
        int dot = filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            file = new File(directory, base + "-" + i + extension);
            if (!file.exists()) {
                return file;
            }
        }
        // Reached only when every numbered name up to Integer.MAX_VALUE - 1 is taken.
        return null;
    }
}
