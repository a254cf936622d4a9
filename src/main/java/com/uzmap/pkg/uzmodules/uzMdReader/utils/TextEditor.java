package com.uzmap.pkg.uzmodules.uzMdReader.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text being rewritten in place, pattern by pattern.
 */
public class TextEditor {

    private StringBuilder text;

    public TextEditor(CharSequence text) {
        this.text = new StringBuilder(text);
    }

    /** Replaces every match of the pattern by what the replacement gives for it, taken literally. */
    public TextEditor replaceAll(Pattern pattern, Replacement replacement) {
        // Matching runs over the old text while a new builder is filled, so inserted replacements
        // are never matched again.
        Matcher m = pattern.matcher(text);
        int lastIndex = 0;
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(text, lastIndex, m.start());
            sb.append(replacement.replacement(m));
            lastIndex = m.end();
        }
        // Appends the tail after the last match; with no match at all the text is copied
        // unchanged.
        sb.append(text, lastIndex, text.length());
        text = sb;
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
