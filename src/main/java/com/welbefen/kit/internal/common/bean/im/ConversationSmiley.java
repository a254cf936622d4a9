package com.welbefen.kit.internal.common.bean.im;

public class ConversationSmiley {
}
