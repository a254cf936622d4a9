package com.welbefen.kit.attendance.model.bean;

public class PunchInfo {
}
