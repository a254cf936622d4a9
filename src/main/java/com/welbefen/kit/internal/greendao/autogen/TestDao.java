package com.welbefen.kit.internal.greendao.autogen;

public class TestDao {
}
