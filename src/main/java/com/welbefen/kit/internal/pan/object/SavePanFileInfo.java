package com.welbefen.kit.internal.pan.object;

public class SavePanFileInfo {
}
