package com.welbefen.kit.ui.widget.skin.bean;

public class RemoteThemeInfo {
}
