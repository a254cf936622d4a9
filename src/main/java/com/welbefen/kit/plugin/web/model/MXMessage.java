package com.welbefen.kit.plugin.web.model;

public class MXMessage {
}
