package com.welbefen.kit.internal.common.bean;

public class UserGroupCategory {
}
