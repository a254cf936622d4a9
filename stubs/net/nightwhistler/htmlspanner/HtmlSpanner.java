// Stand-in for HtmlSpanner's net.nightwhistler.htmlspanner.HtmlSpanner, as this project calls it: HTML in,
// styled text out. The platform's android.text.Html parses the HTML; with stripExtraWhiteSpace set, each run
// of blank characters becomes one (a line break where the run held one) and the ends are trimmed.
package net.nightwhistler.htmlspanner;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class HtmlSpanner {

    private boolean stripExtraWhiteSpace;

    public HtmlSpanner(Context context) {
    }

    public void setStripExtraWhiteSpace(boolean stripExtraWhiteSpace) {
        this.stripExtraWhiteSpace = stripExtraWhiteSpace;
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        if (stripExtraWhiteSpace) {
            for (int i = text.length() - 1; i > 0; i--) {
                if (Character.isWhitespace(text.charAt(i)) && Character.isWhitespace(text.charAt(i - 1))) {
                    text.delete(text.charAt(i) == '\n' ? i - 1 : i, text.charAt(i) == '\n' ? i : i + 1);
                }
            }
            while (text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
                text.delete(0, 1);
            }
            while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
                text.delete(text.length() - 1, text.length());
            }
        }
        return text;
    }
}
