package com.welbefen.kit.internal.greendao.autogen;

public class DaoMaster {
}
