/*
 * Lets an implementer report an extra line-spacing value.
 */
package com.welbefen.kit.internal.common.view;

public interface IGetLineSpaceExtra {
    /**
     * 获取limeSpaceExtra
     */
    int getSpaceExtra();
}
