/*
 * Implemented by themable objects to expose their ThemeDelegate and its settings.
 */
package com.welbefen.kit.ui.widget.skin.base;

/**
 * Description: 是否支持换肤的接口
 */
public interface ThemeSupport {
    ThemeDelegate getThemeDelegate();
}
