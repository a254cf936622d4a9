package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * The modules licensed to an account.
 */
public class LicensedModules implements Serializable {
}
