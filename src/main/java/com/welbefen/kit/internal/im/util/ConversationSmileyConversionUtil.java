package com.welbefen.kit.internal.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Smileys in message text. A smiley travels as its code, a bracketed name such as "[Smile]", so
 * every client can read it; on screen the code is covered by an image of its emoji, drawn at the
 * text's size. emojiLists holds the input panel's pages: 20 smileys and the delete key each
 * (three rows of seven).
 */
public class ConversationSmileyConversionUtil {

    private static final int PAGE_SIZE = 20;

    /** Code name and the emoji drawn for it, in panel order. */
    private static final String[][] SMILEYS = {
            {"Smile", "\uD83D\uDE0A"}, {"Grin", "\uD83D\uDE01"}, {"Laugh", "\uD83D\uDE02"}, {"Joy", "\uD83D\uDE04"},
            {"Wink", "\uD83D\uDE09"}, {"Blush", "\u263A\uFE0F"}, {"Love", "\uD83D\uDE0D"}, {"Kiss", "\uD83D\uDE18"},
            {"Tongue", "\uD83D\uDE1B"}, {"Cool", "\uD83D\uDE0E"}, {"Smirk", "\uD83D\uDE0F"}, {"Think", "\uD83E\uDD14"},
            {"Neutral", "\uD83D\uDE10"}, {"Speechless", "\uD83D\uDE11"}, {"Awkward", "\uD83D\uDE05"},
            {"Sleepy", "\uD83D\uDE2A"}, {"Sleep", "\uD83D\uDE34"}, {"Relieved", "\uD83D\uDE0C"}, {"Sad", "\uD83D\uDE1E"},
            {"Cry", "\uD83D\uDE22"}, {"Sob", "\uD83D\uDE2D"}, {"Angry", "\uD83D\uDE20"}, {"Rage", "\uD83D\uDE21"},
            {"Shock", "\uD83D\uDE31"}, {"Surprise", "\uD83D\uDE2E"}, {"Scared", "\uD83D\uDE28"}, {"Sweat", "\uD83D\uDE13"},
            {"Tired", "\uD83D\uDE2B"}, {"Sick", "\uD83D\uDE37"}, {"Dizzy", "\uD83D\uDE35"}, {"Shush", "\uD83E\uDD2B"},
            {"Hug", "\uD83E\uDD17"}, {"ThumbsUp", "\uD83D\uDC4D"}, {"ThumbsDown", "\uD83D\uDC4E"}, {"OK", "\uD83D\uDC4C"},
            {"Clap", "\uD83D\uDC4F"}, {"Pray", "\uD83D\uDE4F"}, {"Muscle", "\uD83D\uDCAA"}, {"Handshake", "\uD83E\uDD1D"},
            {"Wave", "\uD83D\uDC4B"}, {"Heart", "\u2764\uFE0F"}, {"BrokenHeart", "\uD83D\uDC94"}, {"Rose", "\uD83C\uDF39"},
            {"Wilt", "\uD83E\uDD40"}, {"Cake", "\uD83C\uDF82"}, {"Gift", "\uD83C\uDF81"}, {"Coffee", "\u2615"},
            {"Beer", "\uD83C\uDF7A"}, {"Sun", "\u2600\uFE0F"}, {"Moon", "\uD83C\uDF19"}, {"Star", "\u2B50"},
            {"Fire", "\uD83D\uDD25"}, {"Party", "\uD83C\uDF89"}, {"Bomb", "\uD83D\uDCA3"}, {"Pig", "\uD83D\uDC37"},
            {"Poop", "\uD83D\uDCA9"}, {"Ghost", "\uD83D\uDC7B"}, {"Skull", "\uD83D\uDC80"}, {"Zzz", "\uD83D\uDCA4"},
            {"Question", "\u2753"},
    };

    /**
     * Only ASCII letters match between the brackets, so every name in SMILEYS must be letters only
     * or its code is never found.
     */
    private static final Pattern CODE = Pattern.compile("\\[([A-Za-z]+)\\]");

    private static ConversationSmileyConversionUtil instance;

    /** code ("[Smile]") to emoji */
    private final Map<String, String> emojiByCode = new LinkedHashMap<String, String>();

    private final Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();

    public List<List<ConversationSmiley>> emojiLists = new ArrayList<List<ConversationSmiley>>();

    /**
     * The 60 smileys make exactly three full pages. A 61st would open a fourth page padded with 19
     * blank cells.
     */
    private ConversationSmileyConversionUtil() {
        List<ConversationSmiley> page = null;
        for (String[] smiley : SMILEYS) {
            String code = "[" + smiley[0] + "]";
            // A repeated name would overwrite the emoji here yet still get a second panel cell.
            emojiByCode.put(code, smiley[1]);
            if (page == null) {
                page = new ArrayList<ConversationSmiley>();
            }
            ConversationSmiley item = new ConversationSmiley();
            item.setKey(code);
            page.add(item);
            if (page.size() == PAGE_SIZE) {
                emojiLists.add(closePage(page));
                page = null;
            }
        }
        if (page != null) {
            // The last page is padded with keyless cells so the delete key keeps its place.
            while (page.size() < PAGE_SIZE) {
                page.add(new ConversationSmiley());
            }
            emojiLists.add(closePage(page));
        }
    }

    private static List<ConversationSmiley> closePage(List<ConversationSmiley> page) {
        ConversationSmiley delete = new ConversationSmiley();
        // The delete key is the 21st cell of every page: an image and no key, unlike the blank
        // padding cells, which have neither.
        delete.setImageID(R.drawable.mx_del_btn);
        page.add(delete);
        return page;
    }

    public static synchronized ConversationSmileyConversionUtil getInstace(Context context) {
        // Synchronized, so only one instance is built even when callers on several threads race.
        if (instance == null) {
            instance = new ConversationSmileyConversionUtil();
        }
        return instance;
    }

    /**
     * The emoji of a smiley code as a picture size pixels high, or null when the code is unknown.
     */
    public synchronized Drawable getSmileyDrawable(Context context, String code, int size) {
        String emoji = emojiByCode.get(code);
        if (emoji == null || size <= 0) {
            return null;
        }
        // Size is part of the key, e.g. "[Smile]@36", because one code is drawn at several text
        // sizes.
        String cacheKey = code + "@" + size;
        Drawable cached = drawableCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The glyph is drawn smaller than the square to leave a margin: a 40 px picture uses 34 px
        // text.
        paint.setTextSize(size * 0.85f);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so subtracting half of (ascent + descent) lowers the baseline until
        // the glyph is centred vertically.
        canvas.drawText(emoji, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // ImageSpan sizes itself from the drawable's bounds; without them the picture takes no
        // space.
        drawable.setBounds(0, 0, size, size);
        drawableCache.put(cacheKey, drawable);
        return drawable;
    }

    /**
     * Covers every known smiley code in the text with its picture, sized to the text; the text
     * itself (the codes) is kept, so copying or sending it gives the codes back.
     */
    public SpannableStringBuilder getExpressionStringByBuilder(Context context, SpannableStringBuilder builder,
                                                               float textSize) {
        Matcher matcher = CODE.matcher(builder);
        // Pictures are 1.2 times the text size: 30 px text gives 36 px smileys.
        int size = (int) (textSize * 1.2f);
        // setSpan leaves the characters unchanged, so the matcher's positions stay valid while
        // spans are added.
        while (matcher.find()) {
            Drawable drawable = getSmileyDrawable(context, matcher.group(), size);
            if (drawable != null) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed next to a smiley out of its span.
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * The same for a rich text view: realTextSize is its current (scaled) text size.
     */
    public SpannableStringBuilder getExpressionString(Context context, CharSequence text, float scale,
                                                      float realTextSize) {
        return getExpressionStringByBuilder(context, new SpannableStringBuilder(text), realTextSize);
    }

    public boolean isContainSmiley(SpannableStringBuilder builder) {
        Matcher matcher = CODE.matcher(builder);
        while (matcher.find()) {
            if (emojiByCode.containsKey(matcher.group())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A smiley chosen on the panel, ready to insert into the input box.
     */
    public SpannableString addFace(Context context, int imageID, String key) {
        SpannableString face = new SpannableString(key);
        Drawable drawable = getSmileyDrawable(context, key,
                context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_smiley_size));
        if (drawable != null) {
            face.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, key.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return face;
    }

    /**
     * Where the smiley code ending the text starts, or -1 when the text does not end with one
     * (the delete key then removes one character).
     */
    public int deleteLastSmiley(String text) {
        // Example: "hi[Smile]" gives 2. "x[Foo]" and "a[Smile" give -1.
        if (text == null || !text.endsWith("]")) {
            return -1;
        }
        int start = text.lastIndexOf('[');
        // The part from the last '[' must be a known code exactly, so "[a[Smile]" still finds
        // "[Smile]".
        if (start == -1 || !emojiByCode.containsKey(text.substring(start))) {
            return -1;
        }
        return start;
    }

    /**
     * Pastes text at the cursor with its smileys shown; the box never grows past maxLength
     * characters, the paste being cut to fit (never inside a smiley code).
     */
    public void paste(Context context, EditText editText, String text, int maxLength) {
        insertWithSmileys(context, editText, text, maxLength);
    }

    /**
     * Puts recognised speech into the input box the same way as a paste.
     */
    public void replaceSmileyCodeWithEmoji(Context context, EditText editText, String text, int maxLength) {
        insertWithSmileys(context, editText, text, maxLength);
    }

    /**
     * The text with every smiley code replaced by its emoji character, for places that show
     * plain text (notifications).
     */
    public String replaceSmileyCodeWithText(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String emoji = emojiByCode.get(matcher.group());
            // quoteReplacement keeps '$' and '\' literal. An unknown code is written back
            // unchanged.
            matcher.appendReplacement(out, Matcher.quoteReplacement(emoji != null ? emoji : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Rich (HTML) message text as plain text with its smileys as emoji characters.
     */
    public String convertRichText(Context context, String richText) {
        // A null text gives "", unlike replaceSmileyCodeWithText, which returns null.
        if (richText == null) {
            return "";
        }
        // fromHtml strips tags and decodes entities first, so codes split by markup are matched as
        // plain text.
        return replaceSmileyCodeWithText(Html.fromHtml(richText).toString());
    }

    private void insertWithSmileys(Context context, EditText editText, String text, int maxLength) {
        if (text == null) {
            return;
        }
        // A maxLength of zero or less means no limit: the whole text fits.
        int room = maxLength > 0 ? maxLength - editText.length() : text.length();
        if (room <= 0) {
            return;
        }
        if (text.length() > room) {
            // Example: room 5 and "ab[Smile]". The last '[' before index 5 is at 2, and its code
            // ends at 9, past 5, so only "ab" is kept.
            int cut = room;
            int open = text.lastIndexOf('[', cut - 1);
            if (open != -1) {
                Matcher matcher = CODE.matcher(text);
                // Only a code that actually starts at that '[' moves the cut. A stray '[' is cut
                // through like any character.
                if (matcher.find(open) && matcher.start() == open && matcher.end() > cut) {
                    cut = open;
                }
            }
            text = text.substring(0, cut);
        }
        SpannableStringBuilder builder = getExpressionStringByBuilder(context, new SpannableStringBuilder(text),
                editText.getTextSize());
        // A selection start of -1 (no cursor) inserts at the beginning. A selected range is
        // replaced by the paste.
        int index = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), index);
        editText.getText().replace(index, end, builder);
    }
}
