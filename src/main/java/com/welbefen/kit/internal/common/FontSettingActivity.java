/*
 * Lets the signed-in user choose a chat font size on a slider, previews it live on three sample
 * message views, and saves it per account. Each slider move writes the chosen style into
 * MXContext's shared current style and redraws the previews. Back, whether the title button or the
 * system key, resets that shared style to the saved preference, or to Base when no user is signed
 * in. Done saves the selection for the current account; if the saved size differs from the one
 * read in onCreate, the app is relaunched, otherwise the screen just closes.
 */
package com.welbefen.kit.internal.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.widget.FontSliderBar;
import com.welbefen.kit.ui.widget.FontStyle;

public class FontSettingActivity extends BaseActivity {

  /**
   * The saved style, read once in onCreate after initView, and the baseline that fontSizeChanged
   * compares against; it stays null when no user is signed in.
   */
  private FontStyle initFontStyle;
  private TextView titleName;


  private SpannableTextView sendMessageText;
  private SpannableTextView receiveMessageText;
  private SpannableTextView receiveMessageTextSecond;
  /**
   * Position in FontStyle.values() of the chosen style. It starts at 1, is replaced by the saved
   * style's position in initFontSliderBar, and is updated on every slider move.
   */
  private int selectTextSizeIndex = 1;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
    if (userAccount != null) {
      initFontStyle =
          MXPreferenceEngine.getInstance(this).getFontSize(userAccount.getAccount_id());
    }
  }

  private void initView() {
    setContentView(R.layout.mx_activity_ui_custom_config);
    titleName = (TextView) findViewById(R.id.title_name);
    titleName.setText(getResources().getString(R.string.mx_settings_font_size_setting_tittle));
    sendMessageText = (SpannableTextView) findViewById(R.id.message_text);
    receiveMessageText = (SpannableTextView) findViewById(R.id.message_receive_text);
    receiveMessageTextSecond =
        (SpannableTextView) findViewById(R.id.message_receive_text_second);
    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
    String avatar_url = null;
    if (userAccount != null && userAccount.getCurrentIdentity() != null) {
      avatar_url = userAccount.getCurrentIdentity().getAvatar_url();
    }
    ImageView userAvatarImageView = (ImageView) findViewById(R.id.user_avatar);
    ImageLoader.getInstance().displayImage(avatar_url, userAvatarImageView);

    ImageButton backBtn = (ImageButton) findViewById(R.id.title_left_button);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Discards the live preview by restoring the saved style into MXContext before closing,
        // the same as onBackPressed.
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        FontStyle fontSizeStyle = FontStyle.Base;
        if (userAccount != null) {
          MXPreferenceEngine preferenceEngine = MXPreferenceEngine.getInstance(FontSettingActivity.this);
          fontSizeStyle = preferenceEngine.getFontSize(userAccount.getAccount_id());
        }
        MXContext.getInstance().setCurrentFontSizeStyle(fontSizeStyle);
        finish();
      }
    });
    Button doneTextView = (Button) findViewById(R.id.title_right_button);
    doneTextView.setVisibility(View.VISIBLE);
    doneTextView.setText(getResources().getString(R.string.mx_system_title_complete));
    doneTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        // With no signed-in user nothing is saved and fontSizeChanged returns false, so the screen
        // just closes.
        if (userAccount != null) {
          MXPreferenceEngine preferenceEngine = MXPreferenceEngine.getInstance(FontSettingActivity.this);
          preferenceEngine.saveFontSize(FontStyle.values()[selectTextSizeIndex], userAccount.getAccount_id());
        }
        // Example: the saved style was Base on entry and the user picks a larger one; after the
        // save above, the stored size differs from initFontStyle's, so the app is relaunched to
        // apply it.
        if (fontSizeChanged()) {
          MXContext.getInstance().setCurrentFontSizeStyle(FontStyle.values()[selectTextSizeIndex]);
          MXKit.getInstance().reLaunchApp(FontSettingActivity.this);
        } else {
          finish();
        }
      }
    });


    initFontSliderBar();
  }

  private void initFontSliderBar() {

    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();

    FontStyle fontSizeStyle = FontStyle.Base;
    if (userAccount != null) {
      MXPreferenceEngine preferenceEngine = MXPreferenceEngine.getInstance(this);
      fontSizeStyle = preferenceEngine.getFontSize(userAccount.getAccount_id());
    }


    FontSliderBar sliderBar = (FontSliderBar) findViewById(R.id.font_slider_bar);
    FontSliderBar.OnSliderBarChangeListener onSliderBarChangeListener =
        new FontSliderBar.OnSliderBarChangeListener() {
          // Maps the slider index to a style through its Text, then finds that style's position in
          // FontStyle.values(). The matching entry updates the shared preview style, redraws the
          // three samples and records the position for Done.
          @Override public void onIndexChanged(FontSliderBar sliderBar, int index) {
            FontStyle selectFontStyle = sliderBar.getTexts()[index].getFontStyle();

            for (int i = 0; i < FontStyle.values().length; i++) {
              if (FontStyle.values()[i].equals(selectFontStyle)) {
                MXContext.getInstance().setCurrentFontSizeStyle(FontStyle.values()[i]);
                sendMessageText.invalidate();
                receiveMessageText.invalidate();
                receiveMessageTextSecond.invalidate();
                selectTextSizeIndex = i;
              }
            }
          }
        };
    // Slider labels are sized relative to the title's current text size in pixels.
    float currentTextSize = titleName.getTextSize();

    // One slot per style, filled by ordinal below, so texts[i] holds the label for
    // FontStyle.values()[i].
    FontSliderBar.Text[] texts = new FontSliderBar.Text[6];

    // the drawing paint of each text is customized
    FontStyle[] fontStyles = FontStyle.values();
    for (FontStyle fontStyle : fontStyles) {
      String title = fontStyle.getTitle(this);
      // Label size = style size × title size ÷ Base size, truncated by the int cast. For example,
      // a style 1.25 times Base with a 48px title gives 60px, and Base itself gets the title's
      // size.
      FontSliderBar.Text text = new FontSliderBar.Text(title, (int) ((fontStyle.getSize() * currentTextSize) / FontStyle.Base.getSize()), fontStyle);

      // Labels of the three larger styles are drawn transparent, which hides their text; the Base
      // label uses its own colour resource and all others are black.
      if (title.equals(getResources().getString(R.string.mx_label_font_style_larger)) ||
          title.equals(getResources().getString(R.string.mx_label_font_style_largest)) ||
          title.equals(getResources().getString(R.string.mx_label_font_style_big))) {
        text.setTextColorInt(Color.TRANSPARENT);
      } else if (title.equals(getResources().getString(R.string.mx_label_font_style_base))) {
        text.setTextColorInt(getResources().getColor(R.color.mx_font_setting_base_text_color));
      } else {
        text.setTextColorInt(Color.BLACK);
      }

      texts[fontStyle.ordinal()] = text;
    }
    int fontStyleIndex = 0;
    // Finds the saved style's slot, which sets the thumb's start position and seeds
    // selectTextSizeIndex. If no slot matches, the thumb starts at 0 and the index keeps its
    // earlier value.
    for (int i = 0; i < texts.length; i++) {
      if (fontSizeStyle.equals(texts[i].getFontStyle())) {
        fontStyleIndex = i;
        selectTextSizeIndex = i;
      }
    }

    //ordinary properties
    sliderBar.setOnSliderBarChangeListener(onSliderBarChangeListener)//监听
        .setTexts(texts)//设置字体
        .setScaleHeight(WindowUtils.dip2px(this, 10))
        .setBarColor(Color.BLACK)//设置bar颜色
        .setDefaultTextColor(Color.BLACK)//为设置颜色的text提供默认颜色
        .setTextPadding(WindowUtils.dip2px(this, 34))//设置text之间的padding
        .setThumbRadius(WindowUtils.dip2px(this, 15))//设置thumb圆半径
        .setThumbIndex(fontStyleIndex)//设置默认thumb的初始位置
        .withAnimation(true)//设置thumb移动是否有动画
        .apply();

  }

  /**
   * Compares the sizes, not the styles, of the stored preference and initFontStyle. Done calls it
   * right after saving, so it reports whether the saved size has changed since the screen opened;
   * it returns false with no signed-in user.
   */
  protected boolean fontSizeChanged() {
    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
    if (userAccount != null) {
      MXPreferenceEngine preferenceEngine = MXPreferenceEngine.getInstance(this);
      FontStyle currentFontStyle = preferenceEngine.getFontSize(userAccount.getAccount_id());
      if (currentFontStyle.getSize() != initFontStyle.getSize()){
        return true;
      }
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
    FontStyle fontSizeStyle = FontStyle.Base;
    if (userAccount != null) {
      MXPreferenceEngine preferenceEngine = MXPreferenceEngine.getInstance(this);
      fontSizeStyle = preferenceEngine.getFontSize(userAccount.getAccount_id());
    }
    MXContext.getInstance().setCurrentFontSizeStyle(fontSizeStyle);
    super.onBackPressed();
  }

}
