/*
 * Component entry point whose init constructs each push helper and calls its init in turn; clear
 * does nothing.
 */
package com.welbefen.kit.push.assist;

import android.content.Context;

import com.welbefen.kit.MXComponent;
import com.welbefen.kit.push.assist.huawei.HuaweiPushHelper;
import com.welbefen.kit.push.assist.xiaomi.XiaomiPushHelper;

public class MXPushAssistKit implements MXComponent{

    @Override
    public void init(Context context) {
        // Returns at once unless the ROM check reports a version.
        new HuaweiPushHelper().init();
        new XiaomiPushHelper(context).init();
    }

    @Override
    public void clear(Context context) {

    }
}
