/*
 * Splits an inline style string into property/value pairs and keeps them in one map that grows
 * across calls, so later lookups by property name see every style parsed so far.
 */
package net.nightwhistler.htmlspanner.handlers;

import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;

public class StyleHandler {

    private HashMap<String, String> styleMap = new HashMap<String, String>();

    public HashMap<String, String> parseStyleMap(String style) {

        // style must not be null. A later duplicate key overwrites an earlier one, and "a:" yields
        // only ["a"] after splitting, so it is skipped.
        String[] styles = style.split(";");

        for (String styleClass : styles) {
            if (styleClass.contains(":")) {
                if (styleClass.split(":").length > 1) {
                    try {
                        // Only the text between the first and second colon becomes the value, so
                        // "color: red" stores color to red.
                        styleMap.put(styleClass.split(":")[0].trim(), styleClass.split(":")[1].trim());
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
            }
        }

        return styleMap;
    }

    public String getStyleValue(String key) {
        return styleMap.get(key);
    }

}
