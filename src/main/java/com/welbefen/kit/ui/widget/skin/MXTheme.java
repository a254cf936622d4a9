package com.welbefen.kit.ui.widget.skin;

import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

/**
 * Implemented by themed widgets; each subclass here calls refreshTheme from its three-argument
 * constructor, so every constructor path applies the theme once.
 */
public interface MXTheme {

    /**
     * 刷新主题颜色
     * <p>
     * 会在控件创建的时候调用，如果你的控件想在 render 之后刷新颜色的话，也可以手动调用来刷新
     * </P>
     *
     * @param params
     */
    void refreshTheme(ThemeParams params);

}
