/*
 * Static helpers for strings shown in the chat and contact UI: regex checks for email, digits,
 * mobile numbers and URLs, and cleanup that strips or escapes HTML tags. Plain text goes to HTML
 * through textToHtml and parseContent, and comes back to display text through getLinkPlainText.
 * The rest pulls values out of URLs and anchor tags, joins lists and JSON arrays, and builds
 * colored spans or font-tag highlights in the current theme color. Every method is stateless, and
 * the regex helpers compile their pattern on each call.
 */
package com.welbefen.kit.internal.common.util;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.ThemeUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class StringUtils {

    /**
     * 把一个汉字大于length的用...替代
     * 
     * @param name
     * @param length
     * @return
     */
    public static String shrinkString(String name, int length) {
        // The buffer holds at most length*2+5 GBK bytes, so the substring below is cut from at
        // most that many bytes decoded as GBK, and a multi-byte character split
        // at the buffer end decodes as a replacement character.
        byte[] temName;
        byte temByte[] = new byte[length * 2 + 5];
        String result = "";
        try {
            temName = name.trim().getBytes("GBK");
            // The test counts GBK bytes but the cut below counts characters, so ASCII "abcdef"
            // with length 3 gives "abc...". A name short enough is returned untrimmed, and an
            // encoding failure returns "".
            if (temName.length > length) {
                System.arraycopy(temName, 0, temByte, 0, Math.min(temName.length, length * 2 + 5));
                name = (new String(temByte, "GBK")).substring(0, length) + "...";
            }
            result = name;
        } catch (UnsupportedEncodingException e) {
            MXLog.e("mx_app_warning", e);
        }
        return result;
    }

    /**
     * 字符串英文的Email格式检查
     * 
     * @param email
     * @return
     */
    public static boolean checkEmail(String email) {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * 字符串数字格式检查
     * 
     * @param number
     * @return
     */
    public static boolean checkNumber(String number) {
        // An empty string fails because + needs at least one digit.
        Pattern pattern = Pattern.compile("^\\d+$");
        Matcher matcher = pattern.matcher(number);

        return matcher.matches();
    }

    /**
     * 判断是否缺少@前的字符
     */
    public static boolean checkPreAt(String str) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9]|_");
        // With matches() the whole input must match, so only a single letter or digit, or a lone
        // underscore, makes this return false.
        return !p.matcher(str).matches();
    }

    public static boolean checkMobileNumber(String mobile) {

        // 可选的+86前缀加11位手机号
        String rexp = "^((\\+{0,1}86){0,1})1(3[0-9]|4[57]|5[0-35-9]|7[6-8]|8[0-9]|9[89])[0-9]{8}$";
        // Example "+8613912345678": "+86", then "1", the pair "39", then eight digits.
        return Pattern.compile(rexp).matcher(mobile).matches();
    }

    public static String getFirstLetterForContact(String content) {
        String tempLetter = "#";
        if (TextUtils.isEmpty(content) || content.trim().length() == 0) {
            return "#";
        }

        // Trim first so leading spaces do not hide the letter; an all-space input has already
        // returned "#" above.
        char[] chars = content.trim().substring(0, 1).trim().toCharArray();

        // Only ASCII letters are kept, uppercased, so " bob" gives "B" and any other first
        // character gives "#".
        if ((chars[0] >= 'A' && chars[0] <= 'Z') || (chars[0] >= 'a' && chars[0] <= 'z')) {
            tempLetter = Character.toString(chars[0]).toUpperCase();
        }

        return tempLetter;
    }

    /**
     * 转为unicode字符串
     * 
     * @param gbString
     * @return
     */
    public static String convert(String gbString) {
        if (gbString == null) gbString = "";
        StringBuffer utfString = new StringBuffer(1000);
        utfString.setLength(0);
        for (int i = 0; i < gbString.length(); i++) {
            char letter = gbString.charAt(i);

            utfString.append("\\u");
            String s = Integer.toHexString(letter >>> 8);
            if (s.length() == 1) utfString.append("0");
            utfString.append(s);
            s = Integer.toHexString(letter & 255);
            if (s.length() == 1) utfString.append("0");
            utfString.append(s);
        }
        return new String(utfString);
    }

    /**
     * 删除html标签
     */

    public static String html2Text(String inputString) { // 含html标签的字符串
        String htmlStr = inputString; // 含html标签的字符串
        String textStr = "";
        Pattern p_html;
        Matcher m_html;

        try {
            String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
            p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
            m_html = p_html.matcher(htmlStr);
            // A null input makes matcher() throw, which the catch turns into a returned "".
            htmlStr = m_html.replaceAll(""); // 过滤html标签

            textStr = htmlStr;
        } catch (Exception e) {
            System.err.println("Html2Text: " + e.getMessage());
        }
        return textStr;
    }

    /**
     * 从A标签中拿出文字
     * 
     * @param content
     * @return
     */
    public static String getLinkPlainText(String content) {
        if (content == null) {
            return "";
        }

        // The lazy, DOTALL pattern removes each tag on its own, even when a tag spans lines.
        Pattern p = Pattern.compile("<.+?>", Pattern.DOTALL);
        Matcher m = p.matcher(content);
        StringBuffer string = new StringBuffer();
        if (m.find()) {
            String replaceStr = m.replaceAll("");
            string.append(replaceStr);
        } else {
            string.append(content);
        }

        // textToHtml returns null for an empty result, e.g. when the content was only tags, and
        // an empty string is then returned.
        content = textToHtml(string.toString());
        if (content == null) {
            return "";
        }

        // Rendering the HTML decodes the &nbsp; and <br/> that textToHtml added, giving display
        // text.
        CharSequence charSequence = Html.fromHtml(content);

        return charSequence.toString();
    }

    /**
     * 是否包含a标签
     * 
     * @param content
     * @return
     */
    public static boolean checkLink(String content) {
        if (content == null) {
            return false;
        }
        boolean isLink = false;

        // Needs an opening tag with a quoted href and at least one character after that quote,
        // followed later by a closing </a>.
        Pattern p = Pattern.compile("<a(?:\\s+.+?)*?\\s+href=\"([^\"]*?)\".+>(.*?)</a>");
        Matcher m = p.matcher(content);
        if (m.find()) {
            isLink = true;
        }
        return isLink;
    }

    /**
     * 根据一个key取出url某个参数的值，其余的值过滤掉
     * 
     * @param url
     * @param key
     * @return
     */
    public static String getValueByKeyFromUrl(String url, String key) {
        // Searching "?key=" and then "&key=" stops a key from matching the tail of a longer
        // parameter name. Example: "a?x=1&y=2" with key "y" finds "&y=" at 5, cuts "y=2" and
        // returns "2". A missing key gives "".
        int startIndex = url.indexOf("?" + key + "=");
        if (startIndex < 0) {
            startIndex = url.indexOf("&" + key + "=");
        }

        if (startIndex < 0) {
            return "";
        }

        startIndex = startIndex + 1;
        String str = url.substring(startIndex);
        int endIndex = str.indexOf("&");
        if (endIndex > 0) {
            str = str.substring(0, endIndex);
        }
        String value = "";

        int equalIndex = str.indexOf("=");
        if (equalIndex > 0) {
            value = str.substring(equalIndex + 1);
        }

        return value;
    }

    public static String textToHtml(String content) {

        if (content == null || "".equals(content)) {
            return null;
        }

        // The lookahead skips spaces followed by a '>' with no '<' between. findMatchedString
        // returns each distinct match once, and replace() then swaps every occurrence of that
        // text.
        List<String> stringList = findMatchedString("( )(?![^<]*>)", content);

        for (String str : stringList) {
            content = content.replace(str, "&nbsp;");
        }

        // Both "\r\n" and a lone "\n" are collected, and each is turned into "<br/>".
        stringList = findMatchedString("(\\r\\n)|\\n", content);

        for (String str : stringList) {
            content = content.replace(str, "<br/>");

        }

        String html = content;

        return html;

    }

    private static List<String> findMatchedString(String regex, String content) {

        Matcher matcher = Pattern.compile(regex).matcher(content);

        // The set drops duplicate matches, so the list holds distinct texts in no set order, and
        // it is empty when nothing matches.
        Set<String> set = new HashSet<String>();

        while (matcher.find()) {
            set.add(matcher.group());
        }
        List<String> result = new ArrayList<String>(set);

        return result;

    }

    /**
     * Escapes the whole text; the result is plain ASCII made of entities, numeric references and
     * &nbsp;.
     */
    public static String escapeHtml(CharSequence text) {
        StringBuilder out = new StringBuilder();
        withinStyle(out, text, 0, text.length());
        return out.toString();
    }

    private static void withinStyle(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                // Only a high surrogate followed by a low surrogate is written, as one code point
                if (c < 0xDC00 && i + 1 < end) {
                    char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        int codePoint = Character.toCodePoint(c, d);
                        out.append("&#");
                        out.append(codePoint);
                        out.append(";");
                        // Already processed d as well
                        i++;
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                // Controls and non-ASCII chars become decimal references, so '\n' gives "&#10;".
                out.append("&#");
                out.append((int) c);
                out.append(";");
            } else if (c == ' ') {
                // A run of n spaces becomes n-1 &nbsp; then one plain space, so HTML keeps the
                // width but can still wrap after the run.
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    /**
     * JSONArray to String
     * 
     * @param jsonArr
     * @param split
     * @return
     * @throws org.json.JSONException
     */

    public static String join(JSONArray jsonArr, String split) throws JSONException {
        String strArr = "";
        for (int i = 0; i < jsonArr.length(); i++) {
            // Items are joined with the split argument.
            strArr = strArr + jsonArr.getString(i) + split;
        }
        // Dropping the final separator leaves a string that is empty only when the array was empty.
        if (!TextUtils.isEmpty(strArr) && strArr.endsWith(split)) {
            // Example ["a","b"] with "," builds "a,b," and cuts it to "a,b". An empty array gives
            // "".
            strArr = strArr.substring(0, strArr.length() - split.length());
        }
        return strArr;
    }

    /**
     * List to String
     * 
     * @param strArr
     * @return
     */

    public static String listToString(List strArr) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives "". Elements go through string concatenation, so a null
        // element shows as "null".
        if (strArr != null && strArr.size() > 0) {
            for (int i = 0; i < strArr.size(); i++) {
                if (i < strArr.size() - 1) {
                    sb.append(strArr.get(i) + ",");
                } else {
                    sb.append(strArr.get(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * String[] to List
     * 
     * @param strArr
     * @return
     */

    public static List<String> stringToList(String[] strArr) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < strArr.length; i++) {
            result.add(strArr[i]);
        }
        return result;
    }

    /**
     * 判断数组中除了当前值以外是否还含有其他非空值
     * 
     * @param values
     * @param content
     * @return
     */
    public static boolean containsOtherExceptCurrentContent(String[] values, int content) {
        boolean isTypeEmpty = false;
        String contentStringValue = null;
        try {
            contentStringValue = String.valueOf(content);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        // True as soon as one non-null element differs from the decimal text of content. ["3",
        // null, "5"] with 3 gives true, and an empty array gives false.
        for (String sc : values) {
            if (sc != null && !sc.equals(contentStringValue)) {
                isTypeEmpty = true;
                break;
            }
        }
        return isTypeEmpty;
    }

    /**
     * <p>
     * 显示内容换行
     * </p>
     * 
     * @param content
     * @return
     */
    public static String parseContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            // A null or empty input is returned unchanged.
            return content.replace("\n", "<br>");
        } else {
            return content;
        }
    }

    /**
     * <p>
     * 替换换行标记
     * </p>
     * 
     * @param content
     * @return
     */
    public static String replaceLineFeed(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Only "<br/>" is turned back, so the "<br>" written by parseContent stays as it is.
            return content.replace("<br/>", "\n");
        } else {
            return content;
        }
    }

    /**
     * 验证URL的合法性
     * 
     * @param url
     *            输入的URL
     * @return true:合法 false：非法
     */
    public static boolean isValidUrl(String url) {
        // Passing either check is enough.
        return Patterns.WEB_URL.matcher(url).matches() || URLUtil.isValidUrl(url);
    }

    /**
     * 截取出a标签里href属性中的url内容
     * 
     * @param content
     * @return
     */
    public static String getFullUrlText(String content) {
        String url = null;
        try {
            url = content.substring((content.indexOf("href=") + 6), (content.indexOf("rel"))).replace("\"", "");
        } catch (Exception e) {
            MXLog.log("mxdebug", "get full url error is {}", content);
        }
        return url;
    }

    /**
     * <p>
     * 正则表达式获取字符串出现次数
     * </p>
     * 
     * @param str
     *            字符串
     * @param regex
     *            正则表达式
     * @return 字符串出现次数
     */
    public static int appearNumber(String str, String regex) {
        int count = 0;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        // find() goes on from the end of the last match, so matches are counted without overlap.
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * <p>
     * 字符串中指定字符第几次出现的位置
     * </p>
     * 
     * @param str
     *            字符串
     * @param regex
     *            正则表达式
     * @param index
     *            （从1开始）出现的次数
     * @return the start of that match, or -1 when there are fewer than index matches
     */
    public static int appearNumberIndex(String str, String regex, int index) {
        int count = 0;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        while (m.find()) {
            // index starts at 1, so an index of 0 or less never matches and gives -1.
            if (++count == index) {
                return m.start();
            }
        }
        return -1;
    }

    public static boolean matchPageUrl(String pageUrl) {
        boolean result = false;
        // pageUrl must not be null. String.matches needs the whole string to fit either pattern.
        if (!pageUrl.isEmpty() && (pageUrl.matches(Patterns.DOMAIN_NAME.pattern()) || pageUrl.matches(Patterns.WEB_URL.pattern()))) {
            result = true;
        }
        return result;
    }

    /**
     * 用HTML 标签把匹配的关键字突出显示
     * 
     * @param sourceString
     * @param condition
     * @param showLength
     * @return
     */
    public static String buildConditionHighlight(Context context, StringBuilder sourceString,
            String condition, int showLength) {
        StringBuilder resultHtml = null;

        String themeColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);

        // The font tag uses the saved theme color, or the default theme color resource when none
        // is saved.
        String colorContent = "<font color='"
                + (TextUtils.isEmpty(themeColor) ? ThemeUtils.getColorString(context,
                R.color.mx_default_theme_color) : themeColor)
                + "'>";
        resultHtml = new StringBuilder("...");

        int index = indexOf(sourceString.toString(), condition);
        if (index != -1) {
            // Past 7 characters, the text is cut to the 7 before the first match and prefixed
            // "...". Example: "abcdefghijKEY" with "key" is at 10, becomes "...defghijKEY", and
            // the match is found again at 10 and wrapped in the font tags.
            if (index > 7) {
                resultHtml.append(sourceString.substring(index - 7));
                index = indexOf(resultHtml.toString(), condition);
                resultHtml.insert(index, colorContent);
                resultHtml.insert(index + condition.length() + colorContent.length(), "</font>");
            } else {
                // A match near the start is wrapped inside the caller's own builder, which is
                // changed and returned without "...". No match returns null.
                sourceString.insert(index, colorContent);
                sourceString.insert(index + condition.length() + colorContent.length(), "</font>");
                return sourceString.toString();
            }
        } else {
            return null;
        }
        return resultHtml.toString();
    }

    protected static int indexOf(String result, String condition) {
        // Lowercasing both sides makes the search ignore case, for indexOf and for the highlight
        // above.
        return result.toLowerCase().indexOf(condition.toLowerCase(), 0);
    }

    /**
     * 实现类似于Html.fromHtml中 url变色的效果
     * @param context
     * @param msg
     * @param colorId
     * @return
     */
    public static SpannableStringBuilder handleUrlSpanColor(Context context, String msg, @ColorRes int colorId) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        // The cast assumes Html.fromHtml returns a SpannableStringBuilder. Empty input returns
        // null.
        SpannableStringBuilder style = (SpannableStringBuilder) Html.fromHtml(msg);
        if (style == null) {
            return null;
        }
        int end = style.toString().length();
        URLSpan[] urls = style.getSpans(0, end, URLSpan.class);
        if (urls == null || urls.length == 0) {
            return style;
        }
        Log.d("SearchResultView", "url -> " + urls[0].getURL());
        // If the text holds any link, the color covers the whole text and not only the links; text
        // with no link is returned uncolored.
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)), 0, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * 设置文字颜色等特效
     *
     * @param str
     * @param color
     * @param start
     * @param end
     * @return
     */
    public static SpannableStringBuilder getSpannableStringBuilder(String str,
                                                                   int color, int start, int end) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        // end is exclusive and must be past start.
        if (start >= 0 && end > start && end <= str.length()) {
            // Out-of-range bounds leave the text uncolored rather than throwing.
            ssb.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    public static SpannableStringBuilder getSpannableStringBuilder(String str, String[] keywords, int[] colors) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                String keyword = keywords[i];
                // Keywords that are empty or not present are skipped, and so is a keyword with no
                // color at the same index.
                if (TextUtils.isEmpty(keyword) || !str.contains(keyword)) {
                    continue;
                }
                if (colors != null && colors.length > i) {
                    // Only the first occurrence of each keyword is colored.
                    int start = str.indexOf(keyword);
                    int len = start + keyword.length();
                    if (len > start && len <= str.length()) {
                        ssb.setSpan(new ForegroundColorSpan(colors[i]), start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return ssb;
    }
}
