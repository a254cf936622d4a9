/*
 * Implements a password-style text field that hides the system input method and takes input from
 * an in-app SipKeyBoard, which calls back through the SipKeyboardListener methods to insert
 * characters, delete them, reset, finish or dismiss. Settings are kept in fields and are also
 * pushed into the keyboard once it exists; initKeyBoard copies them when the keyboard is first
 * created on show or init. With encryption on, the field shows mask characters, and getEncryptData
 * and inputEqualsWith work on native cryptor handles. Text edits are posted through
 * activity.runOnUiThread. Instance state round-trips through a Bundle that also carries the
 * serialized cryptor.
 */
package com.lorvatix.mobile.sipedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.sipcryptor.JniResult;
import com.lorvatix.mobile.sipcryptor.SipCryptor;
import com.lorvatix.mobile.sipcryptor.SipCryptorJni;
import com.lorvatix.mobile.sipkeyboard.KeyboardViewFactory;
import com.lorvatix.mobile.sipkeyboard.SipKeyBoard;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardListener;
import com.lorvatix.mobile.sipkeyboard.SipResult;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Suppresses lint for the anonymous Handler, which as an inner class holds a reference to this
 * view, and for a touch listener that never calls performClick.
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class SipEditText extends EditText implements SipKeyboardListener{
	private static final String VERSION = "3.1.0.1";
	
	// Same value as InputType.TYPE_CLASS_TEXT. The code swaps between this and TYPE_NULL around
	// touches and DPAD_CENTER presses, so the system input method stays closed while the cursor
	// still works.
	private static final int INPUT_TYPE_TEXT = 0x01;
	
	// Read in the XML constructor with a null namespace, so these are plain, unprefixed layout
	// attributes.
	private static final String ENCRYPT_STATE_KEY = "EncryptState";
	private static final String KEYBOARD_TYPE_KEY = "KeyBoardType";
	
	private static final int LOG_MAX_SIZE = 100 * 1024;
	private static final String LOG_FILE_NAME = "/cfcalog.log";
	
	// Values for cipherType, which is forwarded to SipKeyBoard.setCipherType; the field defaults
	// to SM2 (0).
	public static final int Algorithm_RSA1024 = 1;
	public static final int Algorithm_SM2 = 0;
	
	// Values for keyBoardType. getKeyBoardType maps the int through the SIPKeyboardType ordinal,
	// and any value other than the NUMBER_KEYBOARD ordinal selects the complete keyboard.
	public static final int COMPLETE_KEYBOARD = 0;
	public static final int NUMBER_KEYBOARD = 1;
	
	// Error code and message thrown by getEncryptData, isInputMatchedRegex and inputEqualsWith
	// when the keyboard has not been created yet.
	public static final int KEYBOARD_NULL = 537067777;
	public static final String KEYBOARD_UNINIT = "keyboard has not been initialized!";
	
	// Shown in place of each typed character while encryption is on, and swapped in for a plain
	// last character once its display delay ends.
	private static final String MASK_CHARACTER = "•";
	// 最后一次输入的字符掩码显示的延迟时间
	private static final int LAST_CHAR_DELAY_MS = 1000;
	
	// Supplies system services and runOnUiThread, and is handed to SipKeyBoard. It stays null when
	// the XML constructor receives a non-Activity context; onCreateInputConnection checks for that
	// case.
	private Activity activity;
	// 是否启用加密
	private boolean encryptState = true;
	// 弹出键盘时的动画效果
	private boolean keyAnimation = false;
	// 键盘按键点击声音
	private boolean hasButtonClickSound = false;
	// 是否完整显示最后一位
	private boolean lastCharacterShown = false;
	// 点击键盘外是否消失键盘
	private boolean outSideDisappear = false;
	// 键盘是否换位
	private boolean keyBoardDisorder = false;
	// 最长长度
	private int maxLength = 100;
	// Pushed to keyBoard.minLength. getEncryptData compares it with the keyboard's own
	// inputLength, not with the visible text.
	private int passwordMinLength = 0;
	// 键盘类型
	private int keyBoardType = COMPLETE_KEYBOARD;
	// 非完整键盘模式输出数据类型
	private int outputValueType = 1;
	// 0 selects SM2 and 1 selects RSA1024. It is stored even before the keyboard exists, so
	// initKeyBoard can apply it later.
	private int cipherType = Algorithm_SM2;
	// 输入字符的正则匹配规则
	private String inputRegex = null;
	// 输入完成后的正则匹配规则
	private String matchRegex = null;
	// 服务端随机数
	private String serverRandom = null;

	// Null until initKeyBoard runs, on first show or on initSecurityKeyBoard. Setters therefore
	// null-check it and also store their value in a field that initKeyBoard copies at creation.
	private SipKeyBoard keyBoard;
	// Optional. When set, it is told before the keyboard shows, after Done is pressed and after
	// the keyboard is hidden.
	private SipEditTextDelegator sipDelegator;

	@SuppressLint("ClickableViewAccessibility")
	public SipEditText(Activity activity) {
		// The view is built on the application context, but the Activity reference is kept for
		// system services, UI-thread posting and keyboard construction. Long-click and click are
		// turned off, and the touch and focus listeners drive the custom keyboard.
		super(activity.getApplicationContext());
		this.activity = activity;
		this.setInputType(INPUT_TYPE_TEXT);
		
		this.setOnTouchListener(new TouchListener());
		this.setOnFocusChangeListener(new FocusChangeListener());
		this.setLongClickable(false);
		this.setClickable(false);
		
		// Each constructor starts logging to a file in the app's private files directory.
		MLog.init(activity.getFilesDir().getAbsolutePath() + LOG_FILE_NAME, LOG_MAX_SIZE);
	}
	
	/**
	 * 构造方法
	 * @param activity 该SipEditText依附的Activity
	 * @param encryptState 是否启用加密，如果不启用加密，即按照正常键盘效果来处理。但是仍然会使用该控件自定义的键盘
	 */
	@SuppressLint("ClickableViewAccessibility")
	public SipEditText(Activity activity, boolean encryptState) {
		super(activity.getApplicationContext());
		this.activity = activity;
		this.encryptState = encryptState;
		this.setInputType(INPUT_TYPE_TEXT);
		
		this.setOnTouchListener(new TouchListener());
		this.setOnFocusChangeListener(new FocusChangeListener());
		this.setLongClickable(false);
		this.setClickable(false);
		
		MLog.init(activity.getFilesDir().getAbsolutePath() + LOG_FILE_NAME, LOG_MAX_SIZE);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public SipEditText(Context context, AttributeSet attrs) {
		// Listeners and the layout attributes are set up only when the context is an Activity.
		// With any other context the field gets no touch or focus listener, and activity stays
		// null.
		super(context, attrs);
		if(context instanceof Activity){
			this.activity = (Activity) context;
			this.setInputType(INPUT_TYPE_TEXT);
			
			this.setOnTouchListener(new TouchListener());
			this.setOnFocusChangeListener(new FocusChangeListener());
			// Missing attributes fall back to the complete keyboard and to encryption on.
			keyBoardType = attrs.getAttributeIntValue(null, KEYBOARD_TYPE_KEY, COMPLETE_KEYBOARD);
			encryptState = attrs.getAttributeBooleanValue(null, ENCRYPT_STATE_KEY, true);
			
		}
		this.setLongClickable(false);
		this.setClickable(false);
		
		// The log file lives in the app's private files directory and is capped at
		// LOG_MAX_SIZE bytes, which is 100 KiB.
		MLog.init(context.getFilesDir().getAbsolutePath() + LOG_FILE_NAME, LOG_MAX_SIZE);
	}
	
	// Builds the keyboard for the current type and encryption mode, then copies every cached
	// setting into it. A match regex is applied only when it is non-empty. If the SipKeyBoard
	// constructor or a setter throws, the failure is only logged; when the constructor fails,
	// keyBoard stays null.
	private void initKeyBoard() {
		try {
			keyBoard = new SipKeyBoard(activity, this, this.getKeyBoardType(), encryptState);
			// Keeps the keyboard view from taking focus away from this field.
			keyBoard.keyboardView.setFocusable(false);
			keyBoard.setKeyBoardDisorder(keyBoardDisorder);
			keyBoard.setOutSideDisappear(outSideDisappear);
			keyBoard.setCipherType(cipherType);
			keyBoard.setEncryptState(encryptState);
			keyBoard.setHasButtonClickSound(hasButtonClickSound);
			keyBoard.keyAnimation = keyAnimation;
			keyBoard.minLength = passwordMinLength;
			keyBoard.setServerRandom(serverRandom);
			keyBoard.outputValueType = outputValueType;
			if (matchRegex != null && matchRegex.length() > 0) {
				keyBoard.setMatchRegex(matchRegex);
			}
		} catch (CodeException e) {
			MLog.traceError("error in SipBox.intKeyboard(): CodeException:" + e.getCode() + e.getMessage());
		}
	}
	
	/**
	 * 设置密钥体制
	 * @param cipherType 密钥体制，取值为0或1。0代表“SM2”，1代表“RSA1024”
	 */
	public void setCipherType(int cipherType){
		this.cipherType = cipherType;
		if (keyBoard != null) {
			keyBoard.setCipherType(cipherType);
		}
	}
	
	/**
	 * 获取当前的密钥体制
	 * @return 密钥体制，“0”代表“SM2”，“1”代表“RSA1024”
	 */
	public int getCipherType(){
		return this.cipherType;
	}
	
	/**
	 * 设置键盘类型
	 * @param sipKeyBoardType 键盘类型
	 */
	public void setSipKeyBoardType(int sipKeyBoardType) {
		// Always stores the new type. If a keyboard exists, it is hidden first, and its view is
		// rebuilt only when the type actually changes; the disorder and outside-dismiss settings
		// are carried over to the new view. Without a keyboard, the stored type is used the next
		// time initKeyBoard runs.
		this.keyBoardType = sipKeyBoardType;
		if (this.keyBoard != null) {
			MLog.traceInfo("[SipEditText:setSIPKeyBoardType]keyBoard != null");
			hideSecurityKeyBoard();
			SipKeyBoard.SIPKeyboardType type = this.getKeyBoardType();
			try {
				// 类型改变时重新创建键盘视图
				if (keyBoard.keyboardType != type) {
					// The rebuilt view replaces the old one directly on the existing keyboard, so
					// its cryptor and entered input are not recreated here.
					keyBoard.keyboardView = KeyboardViewFactory.create(keyBoard.activity, keyBoard, type);
					keyBoard.keyboardView.setKeyBoardDisorder(keyBoard.keyBoardDisorder);
					keyBoard.keyboardType = type;
					keyBoard.setOutSideDisappear(keyBoard.outSideDisappear);
				}
			} catch (CodeException e) {
				MLog.traceInfo("error in SipKeyboard.setKeyboardType() CodeException:" + e.getCode() + ":"
						+ e.getMessage());
			}
		} else {
			MLog.traceInfo("[SipEditText:setSIPKeyBoardType]end");
		}
	}
	
	// For example, if keyBoardType equals NUMBER_KEYBOARD.ordinal(), the number keyboard is
	// returned; 0 or any unknown int such as 7 gives COMPLETE_KEYBOARD.
	private SipKeyBoard.SIPKeyboardType getKeyBoardType(){
		if(keyBoardType == SipKeyBoard.SIPKeyboardType.NUMBER_KEYBOARD.ordinal()){
			return SipKeyBoard.SIPKeyboardType.NUMBER_KEYBOARD;
		} else {
			return SipKeyBoard.SIPKeyboardType.COMPLETE_KEYBOARD;
		}
	}
	
	public void setEncryptState(boolean encryptState) {
		// Only changes the mode. Text already in the field is neither cleared nor re-masked.
		this.encryptState = encryptState;
		if (keyBoard != null) {
			keyBoard.setEncryptState(this.encryptState);
		}
	}

	/**
	 * 查询是否启用加密
	 * @return
	 * true 加密状态
	 * false 非加密状态
	 */
	public boolean isEncryptState() {
		return encryptState;
	}

	/**
	 * 设置非完整键盘模式输出数据类型
	 * @param outputValueType 输出标志
 	 */
	public void setOutputValueType(int outputValueType) {
		// Passed as valueType to the native GetEncryptedValue call in getEncryptData.
		this.outputValueType = outputValueType;
		if (keyBoard != null) {
			keyBoard.outputValueType = this.outputValueType;
		}
	}

	/**
	 * 获取非完整键盘模式数据输出标志
	 * @return 非完整键盘模式数据输出标志
     */
	public int getOutputValueType() {
		return this.outputValueType;
	}

	// Also re-applied from the field by initKeyBoard and initSecurityKeyBoard.
	public void setKeyAnimation(boolean hasKeyAnimation) {
		if (keyBoard != null) {
			keyBoard.keyAnimation = hasKeyAnimation;
		}
		this.keyAnimation = hasKeyAnimation;
		MLog.traceInfo("[SipEditText:setKeyAnimation]end");
	}

	/**
	 * 查询是否有动画效果
	 * @return
	 * true有
	 * false无
	 */
	public boolean isWithKeyAnimation() {
		return this.keyAnimation;
	}

	public void setHasButtonClickSound(boolean hasButtonClickSound) {
		if (keyBoard != null) {
			keyBoard.setHasButtonClickSound(hasButtonClickSound);
		}
		this.hasButtonClickSound = hasButtonClickSound;
		MLog.traceInfo("[SipEditText:setHasButtonClickSound]end");
	}

	/**
	 * 查询是否有点击音效
	 * @return
	 * true有
	 * false无
	 */
	public boolean isHasButtonClickSound() {
		return this.hasButtonClickSound;
	}
	
	/**
	 * 设置是否明文显示最后一位字符
	 * @param lastCharacterShown
	 * true 是
	 * false 否
	 */
	public void setLastCharacterShown(boolean lastCharacterShown) {
		// Read only when characters are inserted; it is not forwarded to the keyboard.
		this.lastCharacterShown = lastCharacterShown;
	}
	
	/**
	 * 是否设置最后一位字符明文显示
	 * @return
	 * true 是
	 * false 否
	 */
	public boolean isLastCharacterShown() {
		return this.lastCharacterShown;
	}

	public void setOutSideDisappear(boolean outSideDisappear) {
		if (keyBoard != null) {
			keyBoard.setOutSideDisappear(outSideDisappear);
		}
		this.outSideDisappear = outSideDisappear;
		MLog.traceInfo("[SipEditText:setOutSideDisappear]end");
	}

	/**
	 * 查询点击外围是否消失键盘
	 * @return
	 * true
	 * false
	 */
	public boolean isOutSideDisappear() {
		return this.outSideDisappear;
	}

	/**
	 * 设置键盘是否支持换位
	 * @param keyBoardDisorder 是否支持换位
	 */
	public void setKeyBoardDisorder(boolean keyBoardDisorder) {
		if (keyBoard != null) {
			keyBoard.setKeyBoardDisorder(keyBoardDisorder);
		}
		this.keyBoardDisorder = keyBoardDisorder;
	}

	/**
	 * 查询键盘是否支持换位
	 * @return
	 * true 是
	 * false 否
	 */
	public boolean isKeyBoardDisorder() {
		return this.keyBoardDisorder;
	}

	// Forwards the regex to the keyboard and then stores it, even if the keyboard rejects it. Any
	// existing input is cleared, in both the keyboard and the field.
	public void setMatchRegex(String matchRegex) {
		if (keyBoard != null) {
			try {
				keyBoard.setMatchRegex(matchRegex);
			} catch (CodeException e) {
				MLog.traceError("[SipEditText:setMatchRegex]CodeException: "
						+ e.getCode());
			}
		}
		this.matchRegex = matchRegex;
		if(this.getInputLength() > 0){
			this.clear();
		}
		MLog.traceInfo("[SipEditText:setMatchRegex]end");
	}
	/**
	 * 获取当前使用的正则表达式
	 * @return
	 * 正则表达式
	 */
	public String getMatchRegex() {
		return this.matchRegex;
	}
	
	// The clear runs before the length check. For example, with 6 characters typed, length 4
	// clears the field and sets the maximum to 4, while length 0 still clears the field but keeps
	// the old maximum.
	public void setPasswordMaxLength(int length) {
		// 当前的输入值长度比最大长度还大，则清空输入框
		if(this.getInputLength() > length){
			this.clear();
		}
		if (length <= 0) {
			return;
		}
		this.maxLength = length;
		// Installing a new filter array replaces any other InputFilter set on this view.
		this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.maxLength) });
		MLog.traceInfo("[SipEditText:setMaxLength]end");
	}
	/**
	 * 获取当前的密码最大长度
	 * @return
	 * 当前的密码最大长度
	 */
	public int getPasswordMaxLength() {
		return this.maxLength;
	}
	/**
	 * 获取当前的密码最小长度
	 * @return
	 * 当前的密码最小长度
	 */
	public int getPasswordMinLength() {
		return this.passwordMinLength;
	}
	/**
	 * 设置当前的密码最小长度
	 * @param length
	 * 密码最小长度
	 */
	public void setPasswordMinLength(int length) {
		if (keyBoard != null) {
			keyBoard.minLength = length;
		}
		this.passwordMinLength = length;
	}
	
	// The regex is tested against each inserted chunk in onInsertCharacters, not against the whole
	// text, so existing input is cleared rather than re-checked.
	public void setInputRegex(String regex) {
		this.inputRegex = regex;
		if(this.getInputLength() > 0){
			this.clear();
		}
		MLog.traceInfo("[SipEditText:setInputRegex]end");
	}
	/**
	 * 获取当前的输入正则表达式
	 * @return
	 * 输入的正则表达式
	 */
	public String getInputRegex() {
		return this.inputRegex;
	}

	// Only a non-empty value reaches an existing keyboard, but the field stores any value,
	// including null or empty. initSecurityKeyBoard later forwards any non-null value.
	public void setServerRandom(String serverRandom) {
		if (serverRandom != null && serverRandom.length() > 0) {
			if (keyBoard != null) {
				try {
					keyBoard.setServerRandom(serverRandom);
				} catch (CodeException e) {
					MLog.traceError("error in SipEditText.setServerRandom(): CodeException:" + e.getCode() + e.getMessage());
				}
			}
		}
		this.serverRandom = serverRandom; 
	}

	public void setSipDelegator(SipEditTextDelegator sipDelegator) {
		this.sipDelegator = sipDelegator;
	}

	public SipEditTextDelegator getSipDelegator() {
		return this.sipDelegator;
	}
	
	// Returns the field unchanged, including null, which inputEqualsWith relies on for its check.
	private SipKeyBoard getKeyBoard() {
		if(this.keyBoard == null){
			return null;
		} else {
			return this.keyBoard;
		}
	}
	
	// Without encryption, the whole visible text is matched with Pattern.matches, and a null regex
	// counts as a match. With encryption, the field holds only mask characters, so the keyboard
	// decides. A missing keyboard, an invalid regex or a keyboard error all give false.
	public boolean isFixed2MatchRegex(){
		if(!encryptState){
			String input = this.getText().toString();
			try {
				// 不设正则，默认均匹配。如果设置了正则，则需要判断input是否符合regex。
				return matchRegex == null || Pattern.matches(matchRegex, input);
			} catch (PatternSyntaxException e) {
				MLog.traceError("[SipEditText:checkMatch]PatternSyntaxException: " + e.getMessage());
				return false;
			}
		}else{
			if (keyBoard == null) {
				return false;
			}
			try {
				boolean checkMatch = keyBoard.isInputMatchedRegex();
				MLog.traceInfo("[SipEditText:checkMatch]checkMatch: " + checkMatch);
				return checkMatch;
			} catch (CodeException e) {
				MLog.traceError("[SipEditText:checkMatch]CodeException: " + e.getCode());
				return false;
			}			
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Hides the keyboard before the view leaves its window, so it is not left showing after
		// the field is gone.
		hideSecurityKeyBoard();
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(state instanceof Bundle){
			Bundle bundle = (Bundle) state;
			
			// Settings, including encryptState, are restored before initSecurityKeyBoard, so a
			// keyboard created there uses the restored mode and limits.
			restoreStateFromBundle(bundle);
			
			// In encrypted mode this is the saved mask text, not the plaintext.
			String input = bundle.getString("input");
			this.setText(input);
			this.setInputType(INPUT_TYPE_TEXT);
			this.setSelection(input.length());
			
			// Re-applies the restored settings through initSecurityKeyBoard. This includes the
			// length filter, which clears the text only if it is longer than the restored maximum.
			this.initSecurityKeyBoard();
			
			// 恢复之前保存的加密输入
			if(bundle.getSerializable("keyBoard") != null){
				// The saved cryptor replaces the new keyboard's cryptor only in encrypted mode.
				SipKeyBoard board = this.keyBoard;
				if (board.encryptState) {
					board.sipCryptor = (SipCryptor) bundle.getSerializable("keyBoard");
				}
			}
			
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		} else{
			super.onRestoreInstanceState(state);
		}
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		// Packs the superclass state under "instanceState", the visible text under "input", the
		// settings from saveStateToBundle, and the cryptor as a Serializable when one exists.
		// Keyboard type, cipher type, server random, output type and disorder are not saved.
		Bundle bundle = new Bundle();
		
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putString("input", this.getText().toString());
		saveStateToBundle(bundle);
		
		if(this.keyBoard != null && this.keyBoard.getSipCryptor() != null){
			bundle.putSerializable("keyBoard", keyBoard.getSipCryptor());
		}
		
		return bundle;
	}
	
	private void saveStateToBundle(Bundle bundle) {
		// Keys must match restoreStateFromBundle exactly; a missing key is read back as 0, false
		// or null.
		bundle.putInt("maxLength", this.maxLength);
		bundle.putInt("minLength", this.passwordMinLength);
		bundle.putString("inputRegex", this.inputRegex);
		bundle.putString("matchRegex", this.matchRegex);
		bundle.putBoolean("isEncryptState", this.encryptState);
		bundle.putBoolean("isWithKeyAnimation", this.keyAnimation);
		bundle.putBoolean("isOutSideDisappear", this.outSideDisappear);
		bundle.putBoolean("hasButtonClickSound", this.hasButtonClickSound);
		bundle.putBoolean("isLastCharacterShown", this.lastCharacterShown);
	}
	
	private void restoreStateFromBundle(Bundle bundle) {
		this.maxLength = bundle.getInt("maxLength");
		this.passwordMinLength = bundle.getInt("minLength");
		this.inputRegex = bundle.getString("inputRegex");
		this.matchRegex = bundle.getString("matchRegex");
		this.encryptState = bundle.getBoolean("isEncryptState");
		this.keyAnimation = bundle.getBoolean("isWithKeyAnimation");
		this.outSideDisappear = bundle.getBoolean("isOutSideDisappear");
		this.hasButtonClickSound = bundle.getBoolean("hasButtonClickSound");
		this.lastCharacterShown = bundle.getBoolean("isLastCharacterShown");
	}

	/**
	 * 创建输入连接时隐藏系统输入法，避免通过系统输入法修改输入框的内容。
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Still returns the superclass connection; only the system input method window is asked to
		// close.
		InputConnection con = super.onCreateInputConnection(outAttrs);
		if(activity != null){
			// 禁用系统输入法
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null){
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			}
		}
		return con;		
	}

	@SuppressWarnings("deprecation")
	private boolean showKeyBoard() throws CodeException {
		boolean isShow = false;
		// 如果密码键盘正在显示，不再重新弹出该键盘
		if (this.keyBoard != null && this.keyBoard.keyboardView.isShowing() == true) {
			isShow = false;
		} else {
			// 因为设置了不弹出系统键盘，在选中输入框时，输入框的光标将不能显示，
			// 因此在弹出密码键盘前，显示光标
			this.setCursorVisible(true);
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			}
			if (this.keyBoard == null) {
				initKeyBoard();
			}
			if(this.getRootView().getWindowToken() != null){
				if(sipDelegator != null){
					// Reports the keyboard view's current height before it is shown.
					sipDelegator.beforeKeyboardShow(this, keyBoard.keyboardView.getHeight());
				}
				SipKeyBoard board = keyBoard;
				View rootView = this.getRootView();
				if (board.keyboardView != null && !board.keyboardView.isShowing()
						&& rootView.getRootView().getWindowToken() != null) {
					int[] location = new int[2];
					rootView.getRootView().getLocationOnScreen(location);
					// Example: root view at screen y 0 with height 1800 on a 1920-pixel display
					// gives offsetY -120, which makes up the gap between the root view's bottom
					// and the display's bottom.
					int locationY = location[1];
					// 键盘在窗口底部显示，偏移量为根视图底部与屏幕底部的差
					int offsetY = rootView.getRootView().getHeight() + locationY
							- board.activity.getWindowManager().getDefaultDisplay().getHeight();
					if (board.keyBoardDisorder) {
						// When disorder is on, the key labels are shuffled on each show.
						board.keyboardView.shuffleKeyLabels();
					}
					board.keyboardView.showAtLocation(rootView.getRootView(), Gravity.BOTTOM, 0, offsetY);
				}
			}
			
			// 暂时隐藏光标，延时后再显示
			this.requestFocus();
			this.setCursorVisible(false);	
			
			// Waits 500 ms off the UI thread, then sends message 1 to uiHandler, which makes the
			// cursor visible again on the handler's thread.
			new Thread(new Runnable(){
				
				@Override
				public void run() {
					try {
						Thread.sleep(500);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = SipEditText.this;
						uiHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						MLog.traceError("[SipEditText:setOnTouchListener] Exception: " + e.getMessage());					
					}
				}
					
			}).start();
			isShow = true;
		}

		return isShow;
	}
	
	/**
	 * 查询键盘是否是弹出的
	 * @return
	 * true 是
	 * false 否
	 */
	public boolean isKeyBoardShowing(){
		if(this.keyBoard != null){
			// Reads the keyboard view's own showing state; with no keyboard, the result is false.
			return this.keyBoard.keyboardView.isShowing();
		} else {
			return false;
		}
	}
	
	/**
	 * 隐藏键盘
	 */
	public void hideSecurityKeyBoard() {
		MLog.traceInfo("[SipEditText:hideSecurityKeyBoard] start");
		if (this.keyBoard != null && keyBoard.keyboardView.isShowing()) {
			// hideKeyboard is called only while the keyboard view is showing.
			keyBoard.hideKeyboard();
		}
		MLog.traceInfo("[SipEditText:hideSecurityKeyBoard] end");
	}
	
	/**
	 * 如果已经隐藏键盘，调用此方法重新显示
	 */
	public void showSecurityKeyBoard() {
		MLog.traceInfo("[SipEditText:showSecurityKeyBoard]start");
		try {
			showKeyBoard();
		} catch (CodeException e) {
			MLog.traceError("error in SipEditText.showSecurityKeyBoard(): CodeException:" + e.getCode() + e.getMessage());
		}
		MLog.traceInfo("[SipEditText:showSecurityKeyBoard]end");	
	}
	
	/**
	 * 初始化键盘并应用当前的设置
	 */
	public void initSecurityKeyBoard() {
		try {
			MLog.traceInfo("[SipEditText:initSecurityKeyBoard]start");
			// Re-applying the maximum installs the LengthFilter, which the constructors do not do.
			// Input already longer than the maximum is cleared.
			setPasswordMaxLength(this.maxLength);
			
			String keyboardState = keyBoard == null ? "keyBoard == null" : "keyBoard != null";
			MLog.traceInfo("[SipEditText:initSecurityKeyBoard]" + keyboardState);
			if (keyBoard == null) {
				initKeyBoard();
			}
			keyBoard.keyAnimation = this.keyAnimation;
			// Unlike initKeyBoard, this forwards any non-null regex, including an empty one.
			if (this.matchRegex != null) {
				keyBoard.setMatchRegex(this.matchRegex);
			}
			if (this.serverRandom != null) {
				keyBoard.setServerRandom(this.serverRandom);
			}
			// Outside-dismiss is re-applied only when it is on.
			if(this.outSideDisappear){
				keyBoard.setOutSideDisappear(outSideDisappear);
			}
			MLog.traceInfo("[SipEditText:initSecurityKeyBoard]end");
		} catch (CodeException e) {
			MLog.traceError("[SipEditText:initSecurityKeyBoard]CodeException: "
					+ e.getCode());
		}
	}
	
	/**
	 * 清空输入框。
	 */
	public void clear() {
		MLog.traceInfo("[SipEditText:clear]start");
		// 先调用清空的内部实现，然后再执行此实现
		if (this.keyBoard != null) {
			try {
				// The keyboard's stored input is reset first; a failure is logged, and the visible
				// text is still cleared.
				keyBoard.clear();
			} catch (CodeException e) {
				MLog.traceError("[SipEditText:clear]CodeException: " + e.getCode());
			}
		}
		final Editable editable = this.getText();
		if (editable.length() > 0) {
			// When called off the UI thread, the deletion is posted, so getInputLength may still
			// return the old length right after clear returns.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					editable.delete(0, editable.toString().length());
				}
			});

		}
		MLog.traceInfo("[SipEditText:clear]end");
	}
	
	public int getInputLength(){
		return this.getText().length();
	}
	
	/**
	 * 获取加密后的数据
	 * @return
	 * 加密后的数据，未启用加密时为null
	 * @throws CodeException
	 * KEYBOARD_NULL 未初始化
	 * -1073676285 输入长度小于最小长度
	 */
	public SipResult getEncryptData() throws CodeException{
		// Requires a keyboard. Returns null when the keyboard is not encrypting, and throws if the
		// keyboard's own input count is below its minimum. It then makes two native calls on the
		// cryptor handle, one for the encrypted value and one for the encrypted client random.
		// Either non-zero error code is thrown as a CodeException carrying that code.
		if(this.keyBoard == null){
			throw new CodeException(KEYBOARD_NULL, KEYBOARD_UNINIT); 
		}
		SipKeyBoard board = this.keyBoard;
		if (!board.encryptState) {
			return null;
		}
		if (board.minLength > board.inputLength) {
			throw new CodeException(-1073676285, "input is shorter than minLength");
		}
		SipResult result = new SipResult();
		SipCryptor cryptor = board.sipCryptor;
		int valueType = board.outputValueType;
		JniResult valueResult = SipCryptorJni.GetEncryptedValue(cryptor.handle, valueType);
		if (valueResult.getErrorCode() != 0) {
			throw new CodeException(valueResult.getErrorCode(), "error in SipCryptor.getEncryptedValue()");
		}
		result.encryptedValue = valueResult.getStringResult();
		JniResult randomResult = SipCryptorJni.GetEncryptedClientRandom(board.sipCryptor.handle);
		if (randomResult.getErrorCode() != 0) {
			throw new CodeException(randomResult.getErrorCode(), "error in SipCryptor.getEncryptedClientRandom()");
		}
		result.encryptedClientRandom = randomResult.getStringResult();
		return result;
	}
	
	public boolean isInputMatchedRegex() throws CodeException{
		// Unlike isFixed2MatchRegex, this throws when there is no keyboard instead of returning
		// false.
		if(this.keyBoard == null){
			throw new CodeException(KEYBOARD_NULL, KEYBOARD_UNINIT); 
		} else {
			return this.keyBoard.isInputMatchedRegex();
		}
	}
	
	/**
	 * 判断两个 SipEditText 的输入值是否相等。
	 * @param another 待比较的SipEditText
	 * @return
	 * true 是
	 * false 否
	 * @throws CodeException KEYBOARD_UNINIT
	 */
	public boolean inputEqualsWith(SipEditText another) throws CodeException{
		// Both fields need a keyboard. If this field is not encrypting, the result is false
		// without any comparison. Otherwise the two cryptor handles are compared in the native
		// layer, so this class never handles either plaintext.
		if(this.keyBoard == null || another.getKeyBoard() == null){
			throw new CodeException(KEYBOARD_NULL, KEYBOARD_UNINIT); 
		}
		SipKeyBoard board = this.keyBoard;
		SipKeyBoard anotherBoard = another.getKeyBoard();
		if (!board.encryptState) {
			return false;
		}
		SipCryptor cryptor = board.sipCryptor;
		long anotherHandle = anotherBoard.getSipCryptor().handle;
		JniResult result = SipCryptorJni.CheckInputValueMatch(cryptor.handle, anotherHandle);
		if (result.getErrorCode() != 0) {
			throw new CodeException(result.getErrorCode(), "error in SipCryptor.CheckInputValueMatch()");
		}
		return result.getBoolResult();
	}
	
	/**
	 * 获取键盘的高度
	 * @return
	 * 键盘的像素高度
	 */
	public int getKeyBoardHeight(){
		// Returns 0 when no keyboard exists yet.
		int height = 0;
		if(keyBoard != null){
			height = keyBoard.keyboardView.getHeight();
		}
		return height;
	}
	
	@Override
	public boolean onInsertCharacters(String s) {
		Editable editable = this.getText();
		try {
			if (inputRegex == null || Pattern.matches(inputRegex, s) == true) {
				int inputLen = editable.length();
				if (inputLen >= this.maxLength) {
					return false;
				}
			} else {
				MLog.traceInfo("[SipEditText:onInsertCharacters]character doesnot match inputRegex");
				return false;
			}
		} catch (PatternSyntaxException e) {
			MLog.traceError("[SipEditText:onInsertCharacters]PatternSyntaxException: " + e.getMessage());
			return false;
		}
		// An empty field also calls clear(), which resets the keyboard's stored input, so the
		// keyboard starts again along with the visible text.
		if(editable.length() == 0){
			this.clear();
		}
		// 加密的时候
		if (encryptState == true) {
			if(getText().length() < maxLength){
				if(!lastCharacterShown){
					insertText(MASK_CHARACTER);
				} else {
					// Cancels any pending mask, masks the previous plain character, shows this
					// one, and schedules it to be masked after 1000 ms. For example, "••3"
					// followed by 4 becomes "•••4", then "••••".
					uiHandler.removeCallbacks(lastCharRunnable);
					maskLastCharacter();
					insertText(s);
					uiHandler.postDelayed(lastCharRunnable, LAST_CHAR_DELAY_MS);
				}
			}
			return true;
		}else {
			// The cursor position is read now, because the insert itself is posted to the UI
			// thread.
			final int selectionStart = getSelectionStart();
			// 不经加密的时候执行插入操作
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					editable.insert(selectionStart, s);					
				}
			});
			
			return false;
		}
	}

	@Override
	public boolean onDeleteCharacters() {
		final Editable editable = this.getText();
		final int inputLen = editable.length();
		if (editable.length() > 0) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					editable.delete(inputLen - 1, inputLen);					
				}
			});
			// 加密的时候执行删除操作
			if (encryptState == true) {
				return true;
			}
			// 不经加密的时候执行删除操作
			return false;
		}
		return false;
	}
	
	// Applies the same length limit and last-character masking as the encrypted branch of
	// onInsertCharacters, without the regex check.
	private void inputCharacter(String characters){
		// 接口本身的判断也要加在这里
		if (getText().length() >= maxLength) {
			return;
		}
		// 如果需要最后一个字符明文显示
		if(!lastCharacterShown){
			insertText(MASK_CHARACTER);
		} else {
			// 因为有延迟设置，需要理清状态关系
			uiHandler.removeCallbacks(lastCharRunnable);
			maskLastCharacter();
			// 插入输入框，把这一次的字符插入到输入框
			insertText(characters);
			// 设定延时，本次输入生效后 1.0s 后再隐去
			uiHandler.postDelayed(lastCharRunnable, LAST_CHAR_DELAY_MS);			
		}
	}
	
	// Inserts at the selection start as it stands when the posted runnable runs, not when this
	// method is called.
	private void insertText(final String input){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getText().insert(getSelectionStart(), input);			
			}
		});
	}
	
	// Does nothing for an empty field. Otherwise it replaces the character just before the cursor
	// with the mask, then moves the cursor to the end. For example, "••5" with the cursor at 3
	// becomes "•••".
	private void maskLastCharacter(){
		final Editable editable = this.getText();
		int oriLength = editable.length();
		if(oriLength <= 0){
			return;
		}
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int idx = getSelectionStart();
				if (idx > 0) {
					editable.replace(idx - 1, idx, MASK_CHARACTER);					
				}
				setSelection(getText().length());												
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// TYPE_NULL keeps the system input method from opening on the press; onKeyUp restores the
		// text type and shows the custom keyboard.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// 不弹出输入法
			this.setInputType(InputType.TYPE_NULL);
			// 使光标移动到最后
			this.setSelection(this.getText().length());
			break;
		// Back is consumed only to hide a showing keyboard; otherwise it falls through to the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			MLog.traceInfo("[SipEditText:onKeyDown]KEYCODE_BACK");
			if (this.keyBoard != null && keyBoard.keyboardView.isShowing() == true) {
				MLog.traceInfo("[SipEditText:onKeyDown]keyboard is showing");
				this.hideSecurityKeyBoard();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			try {
				showKeyBoard();
			} catch (CodeException e) {
				MLog.traceError("error in SipEditText.onKeyUp(): CodeException:" + e.getCode() + e.getMessage());
			}

			// 使光标移动到最后
			this.setInputType(INPUT_TYPE_TEXT);
			this.setSelection(this.getText().length());
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onClickDone() {
		this.hideSecurityKeyBoard();
		if (sipDelegator != null) {
			sipDelegator.afterClickDown(this);
		}
	}
	
	@Override
	public void onKeyboardDismiss() {
		if (sipDelegator != null) {
			// Dereferences keyBoard, relying on dismissal coming from an existing keyboard.
			sipDelegator.afterKeyboardHidden(this, this.keyBoard.keyboardView.getHeight());
		}
	}

	@Override
	public void onReset() {
		final Editable editable = this.getText();
		if (editable.length() > 0) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					editable.delete(0, editable.toString().length());					
				}
			});

		}
	}
	
	// 获取当前的版本
	public static String getVersion() {
		return VERSION;
	}
	
	/************************************************************************************
	* Runnable 和 handler
	***********************************************************************************/
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		
			switch(msg.what) {
			   case 1:
					((SipEditText)msg.obj).setCursorVisible(true);
			        break;
			}
			super.handleMessage(msg);		
		}
	};
	
	class TouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 不弹出输入法
			setInputType(InputType.TYPE_NULL);
			
			try {
				showKeyBoard();
			} catch (CodeException e) {
				MLog.traceError("error in SipBox.TouchListener.onTouch(): CodeException:"
						+ e.getCode() + e.getMessage());
			}
			onTouchEvent(event);
			
			// 使光标移动到最后
			setInputType(INPUT_TYPE_TEXT);
			setSelection(getText().length());			
			return true;
		}
		
	}
	
	class FocusChangeListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus hides the keyboard; gaining focus shows it, and showKeyBoard does
			// nothing if it is already showing.
			if (!hasFocus) {
				hideSecurityKeyBoard();
				return;
			}
			try {
				showKeyBoard();
			} catch (CodeException e) {
				MLog.traceError("error in SipBox.FocusChangeListener.onFocusChange(): CodeException:" + e.getCode() + e.getMessage());
			}
		}
		
	}
	
	// 控制最后一个字符显示的runnable
	private Runnable lastCharRunnable = new Runnable() {
		
		@Override
		public void run() {
			maskLastCharacter();						
		}
	};
}
