package com.welbefen.client.upgrade;

/**
 * The client's name for the kit's upgrade answer; it is the same thing.
 */
public class AppUpgradeInfo extends com.welbefen.kit.internal.common.bean.AppUpgradeInfo {
}
