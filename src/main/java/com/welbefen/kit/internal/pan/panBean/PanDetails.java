package com.welbefen.kit.internal.pan.panBean;

public class PanDetails {
}
