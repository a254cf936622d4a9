/*
 * Turns decimal and hexadecimal numeric character references into the characters they encode. Each
 * pass uses one regular expression, and every match is rewritten by the string its callback
 * returns.
 */
package com.uzmap.pkg.uzmodules.uzMdReader.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLDecoder {

    /**
     * Replaces numeric character references, decimal first and then hex. For example, &#65; and
     * &#x41; both become A. Named entities are left as they are.
     */
    public static String decode(String text) {
        TextEditor editor = new TextEditor(text);
        // The decimal pattern needs digits right after "&#", so hex references like "&#x41;" are
        // left for the second pass.
        editor.replaceAll(Pattern.compile("&#(\\d+);"),
                new Replacement() {
                    @Override
                    public String replacement(Matcher matcher) {
                        int intAsciiCp = Integer.parseInt(matcher.group(1));
                        // For example, "&#65;" gives 65, which becomes 'A'. A digit run too large
                        // for an int makes parseInt throw NumberFormatException.
                        char asciiChar = (char) intAsciiCp;

                        return Character.toString(asciiChar);
                    }
                });

        // Only a lowercase "x" matches. For example, "&#x41;" is parsed in base 16 to 65, which
        // gives 'A', and "&#X41;" stays unchanged.
        editor.replaceAll(Pattern.compile("&#x([0-9a-fA-F]+);"),
                new Replacement() {
                    public String replacement(Matcher matcher) {
                        int intAsciiCp = Integer.parseInt(matcher.group(1),
                                16);
                        char asciiChar = (char) intAsciiCp;

                        return Character.toString(asciiChar);
                    }
                });

        return editor.toString();
    }
}
