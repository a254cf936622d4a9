/*
 * Checks that ConversationOcuInfo.construct turns the account JSON into its menu list, keeping the
 * order of the menus array, each menu's name and menu_type, and the nested sub_menus as menus of
 * their own.
 */
package com.welbefen.kit.internal.common.bean.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.List;

/** The public account job: its info, read from the server's JSON, carries the menu bar with its sub menus. */
public class ConversationOcuInfoTest {

    @Test
    public void menusAndSubMenusAreReadFromTheAccountInfo() {
        ConversationOcuInfo info = new ConversationOcuInfo();
        info.construct(JSON.parseObject("{\"id\":7,\"menus\":["
                + "{\"name\":\"Services\",\"menu_type\":0,\"sub_menus\":[{\"name\":\"Pay bill\",\"menu_type\":1}]},"
                + "{\"name\":\"About\",\"menu_type\":1}]}"));

        List<ConversationOcuMenu> menus = info.getOcuMenus();
        assertEquals(2, menus.size());
        assertEquals("Services", menus.get(0).getName());
        assertEquals(0, menus.get(0).getMenu_type());
        assertEquals("Pay bill", menus.get(0).getSubMenus().get(0).getName());
        assertEquals(1, menus.get(0).getSubMenus().get(0).getMenu_type());
        // The second menu has no sub_menus key, and the next assertion expects an empty list
        // rather than null, since isEmpty would fail on null.
        assertEquals(1, menus.get(1).getMenu_type());
        assertTrue(menus.get(1).getSubMenus().isEmpty());
    }
}
