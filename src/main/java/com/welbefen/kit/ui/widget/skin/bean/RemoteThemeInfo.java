package com.welbefen.kit.ui.widget.skin.bean;

/**
 * One skin of the remote theme answer, with its colour group.
 */
public class RemoteThemeInfo {

    private RemoteThemeGroup themeGroup;

    /**
     * Null until setThemeGroup is called.
     */
    public RemoteThemeGroup getThemeGroup() {
        return themeGroup;
    }

    public void setThemeGroup(RemoteThemeGroup themeGroup) {
        this.themeGroup = themeGroup;
    }
}
