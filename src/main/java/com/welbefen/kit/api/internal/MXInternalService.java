package com.welbefen.kit.api.internal;

public class MXInternalService {
}
