package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A menu of a public account: its name, its type (0 opens sub menus) and its sub menus.
 */
public class ConversationOcuMenu implements Serializable {

    private String name;
    private int menu_type;
    private List<ConversationOcuMenu> subMenus;

    public String getName() {
        return name;
    }

    public int getMenu_type() {
        return menu_type;
    }

    public List<ConversationOcuMenu> getSubMenus() {
        return subMenus;
    }

    /**
     * Fills this menu from one element of the account's "menus"; "sub_menus" are read the same way.
     */
    public void construct(JSONObject object) {
        name = object.getString("name");
        // getIntValue gives 0 when "menu_type" is missing, and 0 is the type that opens sub menus.
        menu_type = object.getIntValue("menu_type");
        // Always a fresh list, never null, even without "sub_menus", so callers can iterate
        // without a check.
        subMenus = new ArrayList<>();
        JSONArray array = object.getJSONArray("sub_menus");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                ConversationOcuMenu menu = new ConversationOcuMenu();
                menu.construct(array.getJSONObject(i));
                subMenus.add(menu);
            }
        }
    }
}
