/*
 * Turns font, div and del tags from HtmlParser into text spans over the Editable built so far.
 * Each start tag records the current text length on a shared stack, and the matching end tag pops
 * that offset as the span start, so tags must be properly nested. A font or div with an integer
 * size attribute gets an AbsoluteSizeSpan of that size in sp, converted to pixels. A del gets a
 * strikethrough, and handleTag returns true only for del.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;

import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.Collection;
import java.util.Stack;

import org.xml.sax.Attributes;

public class CustomerTagHandler implements HtmlParser.TagHandler {
    private Context mContext;

    /**
     * Text offsets where open font, div and del tags began. All three kinds share this one stack,
     * so the nesting order decides which start an end tag receives.
     */
    private Stack<Integer> startIndex;

    /**
     * Holds size values, one per font or div start tag. A start tag without a size attribute
     * pushes null here.
     */
    private Stack<String> propertyValue;

    public CustomerTagHandler(Context context) {
        mContext = context;
    }

    /**
     * Dispatches on the tag name, ignoring case. The return value depends only on the tag, not on
     * whether it opens or closes.
     */
    @Override
    public boolean handleTag(boolean isStart, String tag, Editable output, Attributes attributes) {
        if (isStart) {
            handlerStartTAG(tag, output, attributes);
        } else {
            handlerEndTAG(tag, output, attributes);
        }
        return handlerBYDefault(tag);
    }

    private void handlerStartTAG(String tag, Editable output, Attributes attributes) {
        if (tag.equalsIgnoreCase("font")) {
            handlerStartFONT(output, attributes);
        } else if (tag.equalsIgnoreCase("del")) {
            handlerStartDEL(output);
        } else if (tag.equalsIgnoreCase("div")) {
            handlerStartDIV(output, attributes);
        }
    }

    private void handlerEndTAG(String tag, Editable output, Attributes attributes) {
        if (tag.equalsIgnoreCase("font")) {
            handlerEndFONT(output);
        } else if (tag.equalsIgnoreCase("del")) {
            handlerEndDEL(output);
        } else if (tag.equalsIgnoreCase("div")) {
            handlerEndDIV(output);
        }
    }

    private void handlerStartFONT(Editable output, Attributes attributes) {
        if (startIndex == null) {
            startIndex = new Stack<>();
        }
        // The span starts at the current end of the text, so it covers everything appended before
        // the closing tag.
        startIndex.push(output.length());

        if (propertyValue == null) {
            propertyValue = new Stack<>();
        }
        // Only size is used: style is read but discarded. Null is pushed instead, so each end tag
        // still pops its own entry.
        if (HtmlParser.getValue(attributes, "size") != null) {
            propertyValue.push(HtmlParser.getValue(attributes, "size"));
        } else {
            HtmlParser.getValue(attributes, "style");
            propertyValue.push(null);
        }
    }

    private void handlerEndFONT(Editable output) {
        int start = startIndex.pop();
        // An empty or never-created size stack yields null, and no span is added.
        String size = isEmpty(propertyValue) ? null : propertyValue.pop();
        if (size != null) {
            try {
                // The size must be a plain integer. For example, "14" gives sp2px(14), while
                // "14px" throws NumberFormatException, which is logged and leaves the text
                // unsized.
                int sizeSp = Integer.parseInt(size);
                CharacterStyle style = new AbsoluteSizeSpan(WindowUtils.sp2px(mContext, sizeSp));
                // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing when text is added at its
                // edges, so text after the closing tag keeps its own size.
                output.setSpan(style, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
                MXLog.e("mx_app_warning", ex);
            }
        }
    }

    /**
     * Treats null as empty, which covers the case where no start tag ever created the stack.
     */
    private boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    private void handlerStartDEL(Editable output) {
        if (startIndex == null) {
            startIndex = new Stack<>();
        }
        startIndex.push(output.length());
    }

    private void handlerEndDEL(Editable output) {
        CharacterStyle style = new StrikethroughSpan();
        // Pops the offset pushed by the matching del start and strikes through from there to the
        // current end.
        output.setSpan(style, startIndex.pop(), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same bookkeeping as a font start, so div and font sizes share one stack and pop in nesting
     * order.
     */
    private void handlerStartDIV(Editable output, Attributes attributes) {
        if (startIndex == null) {
            startIndex = new Stack<>();
        }
        startIndex.push(output.length());
        if (propertyValue == null) {
            propertyValue = new Stack<>();
        }
        if (HtmlParser.getValue(attributes, "size") != null) {
            propertyValue.push(HtmlParser.getValue(attributes, "size"));
        } else {
            HtmlParser.getValue(attributes, "style");
            propertyValue.push(null);
        }
    }

    private void handlerEndDIV(Editable output) {
        int start = startIndex.pop();
        String size = isEmpty(propertyValue) ? null : propertyValue.pop();
        if (size != null) {
            try {
                int sizeSp = Integer.parseInt(size);
                CharacterStyle style = new AbsoluteSizeSpan(WindowUtils.sp2px(mContext, sizeSp));
                output.setSpan(style, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
                MXLog.e("mx_app_warning", ex);
            }
        }
    }

    /**
     * True only for del; font and div return false even though they still get spans.
     */
    private boolean handlerBYDefault(String tag) {
        if (tag.equalsIgnoreCase("del")) {
            return true;
        } else {
            return false;
        }
    }
}
