package com.welbefen.kit.internal.im.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Smiley codes in message text: drawn over where known, turned into emoji for plain text, deleted whole. */
@RunWith(RobolectricTestRunner.class)
public class ConversationSmileyConversionUtilTest {

    @Test
    public void knownCodesAreSmileysAndUnknownOnesStayText() {
        Context context = RuntimeEnvironment.getApplication();
        ConversationSmileyConversionUtil util = ConversationSmileyConversionUtil.getInstace(context);

        SpannableStringBuilder text = util.getExpressionStringByBuilder(context,
                new SpannableStringBuilder("hi [Smile] [Nope] [Heart]"), 20f);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals("[Smile]", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        assertEquals("ok \uD83D\uDC4D [Nope]", util.replaceSmileyCodeWithText("ok [ThumbsUp] [Nope]"));
        assertEquals(3, util.deleteLastSmiley("abc[Smile]"));
        assertEquals(-1, util.deleteLastSmiley("abc[Nope]"));
    }
}
