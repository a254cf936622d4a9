package com.uzmap.pkg.uzmodules.uzMdReader.utils;

import java.util.regex.Matcher;

/**
 * Gives the text that replaces one match in TextEditor.replaceAll.
 */
public interface Replacement {
    /**
     * The returned text is inserted as is: $ and backslash have no special meaning, unlike in
     * Matcher.appendReplacement.
     */
    String replacement(Matcher matcher);
}
