package com.welbefen.kit.internal.common.bean.appstore;

public class PluginInfo {
}
