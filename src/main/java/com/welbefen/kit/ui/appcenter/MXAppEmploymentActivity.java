/*
 * Reuses MXAppCenterActivity unchanged under a separate activity class.
 */
package com.welbefen.kit.ui.appcenter;

public class MXAppEmploymentActivity extends MXAppCenterActivity {
}
