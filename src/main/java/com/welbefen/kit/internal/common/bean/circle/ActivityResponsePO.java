/*
 * Holds the three answer groups of an event, each a MessageAttributePO with a count and ids. Each
 * setter accepts either raw JSON or a built bean, and both paths go through the shared converter.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * The answers to an event: ids of the users who said yes, no or maybe.
 */
public class ActivityResponsePO extends AbstractPO {

    private static final long serialVersionUID = -2851377018745391726L;

    private MessageAttributePO yes;
    private MessageAttributePO no;
    private MessageAttributePO maybe;

    public MessageAttributePO getYes() {
        return yes;
    }

    public MessageAttributePO getNo() {
        return no;
    }

    public MessageAttributePO getMaybe() {
        return maybe;
    }

    public void setYes(Object object) {
        this.yes = toAttribute(object);
    }

    public void setNo(Object object) {
        this.no = toAttribute(object);
    }

    public void setMaybe(Object object) {
        this.maybe = toAttribute(object);
    }

    /**
     * Any argument other than a JSONObject or a MessageAttributePO gives null. So setYes(null) or
     * setYes("x") clears that answer, where ActivityAttachmentPO.setResponses would keep the old
     * value.
     */
    private static MessageAttributePO toAttribute(Object object) {
        if (object instanceof JSONObject) {
            return (MessageAttributePO) new MessageAttributePO().mapToBean(object);
        } else if (object instanceof MessageAttributePO) {
            return (MessageAttributePO) object;
        }
        return null;
    }
}
