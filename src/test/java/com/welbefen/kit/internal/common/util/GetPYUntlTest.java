/*
 * Checks first-letter pinyin indexing of Chinese names and a sort that compares embedded numbers
 * by value.
 */
package com.welbefen.kit.internal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetPYUntlTest {

    @Test
    public void chineseNamesIndexAndSortByPinyin() {
        assertEquals("z", GetPYUntl.getFristWord("张三"));
        assertEquals("l", GetPYUntl.getFristWord("李四"));
        assertTrue(GetPYUntl.compareDistinguishNumbers("李四", "张三") < 0);
        // By value file2 comes first; compared character by character, '1' before '2' would put
        // file10 first.
        assertTrue(GetPYUntl.compareDistinguishNumbers("file2", "file10") < 0);
    }
}
