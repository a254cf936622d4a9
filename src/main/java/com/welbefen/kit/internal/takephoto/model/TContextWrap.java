package com.welbefen.kit.internal.takephoto.model;

public class TContextWrap {
}
