/*
 * Declares a public class that holds no fields or methods.
 */
package com.welbefen.kit.internal.common.util;

public class SignatureUtil {

}
