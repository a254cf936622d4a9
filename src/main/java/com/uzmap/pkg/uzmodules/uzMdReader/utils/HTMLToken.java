/*
 * Holds one piece of HTML text with a flag that marks it as a tag or as plain text. Instances come
 * only from the tag and text factories, and no setters exist. toString prefixes the piece with
 * "tag: " or "text: ".
 */
package com.uzmap.pkg.uzmodules.uzMdReader.utils;

public class HTMLToken {
    private boolean isTag;
    private String text;

    private HTMLToken(boolean isTag, String text) {
        this.isTag = isTag;
        this.text = text;
    }

    public static HTMLToken tag(String text) {
        return new HTMLToken(true, text);
    }

    public static HTMLToken text(String text) {
        return new HTMLToken(false, text);
    }

    public boolean isTag() {
        return isTag;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        String contentType = isTag() ? "tag" : "text";

        return contentType + ": " + getText();
    }
}
