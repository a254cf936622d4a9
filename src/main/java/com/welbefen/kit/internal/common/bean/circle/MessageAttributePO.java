package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;
import java.util.List;

/**
 * A count with the ids behind it, e.g. who liked or bookmarked a message.
 */
public class MessageAttributePO extends AbstractPO {

    private static final long serialVersionUID = 6502379815240960318L;

    /**
     * count is stored as sent and may differ from ids.size().
     */
    private int count;
    /**
     * Starts empty, not null, so getIds can be iterated before setIds runs.
     */
    private List<String> ids = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getIds() {
        return ids;
    }

    /**
     * Ids come from the server as numbers or text; they are kept as text.
     */
    public void setIds(Object object) {
        // A value that is not a List, null included, keeps the current ids. Example: [7, "8"]
        // becomes ["7", "8"], and a null element becomes "null".
        if (object instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object id : (List<?>) object) {
                list.add(String.valueOf(id));
            }
            this.ids = list;
        }
    }
}
