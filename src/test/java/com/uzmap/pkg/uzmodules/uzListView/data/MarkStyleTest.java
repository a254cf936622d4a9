package com.uzmap.pkg.uzmodules.uzListView.data;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list module's mark style job: a page call's markStyle parameters become the style, the rest keep defaults. */
@RunWith(RobolectricTestRunner.class)
public class MarkStyleTest {

    @Test
    public void markStyleComesFromTheCallParameters() throws Exception {
        JSONObject params = new JSONObject("{\"markStyle\":{\"remarkColor\":\"rgba(255,0,0,0.5)\",\"remarkMargin\":12}}");
        MarkStyle style = new MarkStyle(new UZModuleContext(params));
        // Alpha 0.5 of 255 is 127.5, which is expected as 128.
        assertEquals(Color.argb(128, 255, 0, 0), style.remarkColor);
        assertEquals(12, style.remarkMargin);
        // The call gives no remarkSize, so the default 16 remains.
        assertEquals(16, style.remarkSize);
    }
}
