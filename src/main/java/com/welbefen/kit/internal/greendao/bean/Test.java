package com.welbefen.kit.internal.greendao.bean;

public class Test {
}
