/*
 * Builds a full soft keyboard inside one RelativeLayout: letter rows, a three-column number pad
 * and a four-row symbol grid, placed with relative rules keyed on numeric view ids.
 * computeLayoutSizes derives widths from the unscaled key size, and scaleSizes then multiplies
 * every size by scale and derives the centring margin. buildActionButtons creates the function
 * buttons with fixed ids and stores them on the controller. layoutKeys places those buttons and
 * creates the character keys: letters 1001–1026, digits 991–1000 and symbols 1027–1058. Each key
 * is anchored RIGHT_OF the previous id and ABOVE the row beneath it. applyPressStates makes the
 * controller the click listener for the buttons created here.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.MLog;

/**
 * Each size field starts in unscaled units, and scaleSizes multiplies it in place, so the values
 * are pixel sizes only after that call.
 */
final class CompleteKeyboardFactory extends BaseKeyboard {

	//---------key layout--------------
	private int keySize = 58;
	/**
	 * Width of every number-pad key, applied through createKeyParams; 205 before scaling.
	 */
	private int wideKeyWidth = 205;
	/**
	 * Width of one symbol key; the symbol space and backspace buttons span two of these.
	 */
	private int keyWidth2 = 64;
	/**
	 * Used as the count of keys in the widest row (ten): scaleSizes centres a ten-key row with it,
	 * and getColumnCount returns it.
	 */
	private int keyGap = 10 ;
	private int spareCount = 3;
	private int columnCount = 9;
	/**
	 * Initializers run after the base constructor, so base-class fields such as delWidth
	 * and doneHeight are read here. Before scaling, actionKeyWidth = 116 and actionKeyHeight =
	 * 174.
	 */
	private int actionKeyWidth = Float.valueOf((keySize * 2)).intValue();
	private int actionKeyHeight = actionKeyWidth * 3 / 2;
	/**
	 * Starts as the base delWidth. computeLayoutSizes sets it again once delWidth becomes 1.5
	 * keys, and it is the width of the shift key.
	 */
	private int funcKeyWidth = delWidth;
	private int funcKeyHeight = delHeight;
	/**
	 * Overwritten in computeLayoutSizes by an 8.5-key width, so this initial 7-key value does not
	 * reach the layout.
	 */
	private int spaceKeyWidth = keySize * 7 + sideMargin * 6;
	private int spaceKeyHeight = doneHeight;
	/**
	 * Stays 0 until scaleSizes computes it; it becomes the outer margin of each row's first or
	 * last view so the rows sit centred.
	 */
	private int leftMargin = 0;
	private NumberKeyboard keyboardLayoutHelper ;

	/**
	 * The helper is sized by calling computeLayoutSizes before scaleSizes, the same order this
	 * class's own sizes need.
	 */
	CompleteKeyboardFactory(Activity activity) {
		super(activity);
		this.keyboardLayoutHelper = new NumberKeyboard(activity);
		this.keyboardLayoutHelper.computeLayoutSizes();
		this.keyboardLayoutHelper.scaleSizes();
	}

	@Override
	final void layoutKeys() {
		MLog.traceInfo(" CompleteKeyBoardFactory.layoutKeys()  called!");
		RelativeLayout.LayoutParams enterParams = new RelativeLayout.LayoutParams(doneWidth, doneHeight);
		// The right margin is leftMargin, so the enter key ends as far from the right edge as the
		// rows start from the left.
		enterParams.setMargins(sideMargin * 2, margin, leftMargin, margin);
		enterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		enterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.addView(controller.letterEnterButton, enterParams);
		RelativeLayout.LayoutParams modeParams = new RelativeLayout.LayoutParams(doneWidth, doneHeight);
		modeParams.setMargins(leftMargin, margin, sideMargin, margin);
		modeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		modeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(controller.letterSpaceButton, modeParams);
		RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(spaceKeyWidth, spaceKeyHeight);
		spaceParams.setMargins(sideMargin, margin, sideMargin, margin);
		spaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// This key fills the space between button 104 and the right-hand button 102.
		spaceParams.addRule(RelativeLayout.LEFT_OF, 102);
		spaceParams.addRule(RelativeLayout.RIGHT_OF, 104);
		rootLayout.addView(controller.letterSwitchImage, spaceParams);
		// Rows refer to one another by view id. The shift key 106 and the mode image 107 must
		// exist, so buildActionButtons has to have run before these calls.
		addTopRowKeys();
		addLetterRowKeys();
		addLetterRowKeys2();
		addNumberPad();
		addBottomRowKeys();
		addSymbolRowKeys();
		addSecondRowKeys();
		addThirdRowKeys();
		// The popup is added hidden, with its bottom aligned and at the left. It is shown only
		// when a key is pressed.
		controller.getPopupKeyView(actionKeyWidth).setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(actionKeyWidth, actionKeyHeight);
		popupParams.addRule(RelativeLayout.ALIGN_BOTTOM);
		popupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Added after all keys, so it is the last child and draws on top of them.
		rootLayout.addView(controller.getPopupKeyView(actionKeyWidth), popupParams);
		controller.updateModeView();
	}

	@Override
	final void computeLayoutSizes() {
		// Sizes here are computed from the unscaled keySize. scaleSizes multiplies them
		// afterwards, so this must run first. For keySize 58, delWidth = 87 and
		// spaceKeyWidth = 493 + 7 * sideMargin.
		super.computeLayoutSizes();
		delWidth = (int)(1.5 * (double)keySize);
		// One sideMargin wider than delWidth; for keySize 58 this gives 87 + sideMargin.
		doneWidth = (int)(1.5 * (double)keySize + sideMargin);
		spaceKeyWidth = (int)(8.5 * (double)keySize + sideMargin * 7);
		funcKeyWidth = delWidth;
	}

	@Override
	protected final void scaleSizes() {
		super.scaleSizes();
		keySize = (int) (keySize * scale);
		delWidth = (int) (delWidth * scale);
		doneWidth = (int) (doneWidth * scale);
		actionKeyWidth = (int) (actionKeyWidth * scale);
		actionKeyHeight = (int) (actionKeyHeight * scale);
		funcKeyWidth = (int) (funcKeyWidth * scale);
		funcKeyHeight = (int) (funcKeyHeight * scale);
		spaceKeyWidth = (int) (spaceKeyWidth * scale);
		spaceKeyHeight = (int) (spaceKeyHeight * scale);
		wideKeyWidth = (int) (wideKeyWidth * scale);
		keyWidth2 = (int) (keyWidth2 * scale);
		// Centres a ten-key row, where each key carries sideMargin on both sides, and adds
		// sideMargin back because the first key's margin is replaced by leftMargin. Example with
		// keyboardWidth 1080, keySize 58 and sideMargin 5: (1080 − 580 − 100) / 2 + 5 = 205.
		leftMargin = (keyboardWidth - keySize * keyGap - sideMargin * keyGap * 2) / 2 + sideMargin;
		fitTextSize(keySize, keyHeight, "W", 1.5F);
		// textSize is the size that fits "完成" in a done key, and the text buttons built in
		// buildActionButtons read it.
		textSize = fitTextSize(doneWidth, doneHeight, "完成", 1.5F);
	}

	private void addBottomRowKeys() {
		// Two symbol keys take 2·keyWidth2 + 4·sideMargin in all. This width plus its own two side
		// margins fills exactly that span.
		RelativeLayout.LayoutParams symbolSpaceParams = new RelativeLayout.LayoutParams(keyWidth2 * 2 + sideMargin * 2, doneHeight);
		symbolSpaceParams.setMargins(leftMargin, margin, sideMargin, margin);
		symbolSpaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		symbolSpaceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(controller.symbolSpaceButton, symbolSpaceParams);

		// Five keys, ids 1054–1058, between the symbol space button 112 and the symbol backspace.
		// Each key is anchored to the id one below its own.
		for (int row4Index = 0; row4Index < 5;++row4Index) {
			int code = 1054 + row4Index;
			KeyLabelView row4View = createSymbolKey(KeyCodes.SYMBOLS_ROW4[row4Index], code, true);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth2, keyHeight);
			params.setMargins(sideMargin, margin, sideMargin, margin);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (row4Index == 0) {
				params.addRule(RelativeLayout.RIGHT_OF, 112);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, code - 1);
			}
			controller.symbolKeys.add(row4View);
			rootLayout.addView(row4View, params);
		}

		RelativeLayout.LayoutParams symbolBackSpaceParams = new RelativeLayout.LayoutParams(keyWidth2 * 2 + sideMargin * 2, doneHeight);
		symbolBackSpaceParams.setMargins(sideMargin, margin, sideMargin, margin);
		symbolBackSpaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// 1058 is the last of the five keys above, so the backspace closes the row.
		symbolBackSpaceParams.addRule(RelativeLayout.RIGHT_OF, 1058);
		rootLayout.addView(controller.symbolBackspaceButton, symbolBackSpaceParams);
	}

	private void addSymbolRowKeys() {
		// Nine keys, ids 1045–1053, sit directly above button 112. Later rows stack above this one
		// by anchoring to 1045.
		for (int row3Index = 0; row3Index < 9; ++row3Index) {
			int code = 1045 + row3Index;
			KeyLabelView row3View = createSymbolKey(KeyCodes.SYMBOLS_ROW3[row3Index], code, true);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth2, keyHeight);
			params.addRule(RelativeLayout.ABOVE, 112);
			if (row3Index == 0) {
				// The first key lines up with the left edge of button 112, so its left margin is
				// 0.
				params.addRule(RelativeLayout.ALIGN_LEFT, 112);
				params.setMargins(0, margin, sideMargin, margin);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, code - 1);
				params.setMargins(sideMargin, margin, sideMargin, margin);
			}
			controller.symbolKeys.add(row3View);
			rootLayout.addView(row3View, params);
		}
	}

	private void addSecondRowKeys() {
		// Nine keys, ids 1036–1044, above the row that starts at 1045.
		for (int row2Index = 0; row2Index < 9; ++row2Index) {
			int code = 1036 + row2Index;
			KeyLabelView row2View = createSymbolKey(KeyCodes.SYMBOLS_ROW2[row2Index], code, true);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth2, keyHeight);
			params.addRule(RelativeLayout.ABOVE, 1045);
			if (row2Index == 0) {
				params.addRule(RelativeLayout.ALIGN_LEFT, 112);
				params.setMargins(0, margin, sideMargin, margin);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, code - 1);
				params.setMargins(sideMargin, margin, sideMargin, margin);
			}
			controller.symbolKeys.add(row2View);
			rootLayout.addView(row2View, params);
		}
	}

	private void addThirdRowKeys() {
		// Top symbol row: ids 1027–1035 above the row that starts at 1036. With row0 as 0 (and
		// likewise in the two rows below), the first key gets ALIGN_LEFT of 112 and a zero left
		// margin, so every row starts at the same x.
		for (int row1Index = 0; row1Index < 9; ++row1Index) {
			int code = 1027 + row1Index;
			KeyLabelView row1View = createSymbolKey(KeyCodes.SYMBOLS_ROW1[row1Index], code, true);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth2, keyHeight);
			params.addRule(RelativeLayout.ABOVE, 1036);
			if (row1Index == 0) {
				params.addRule(RelativeLayout.ALIGN_LEFT, 112);
				params.setMargins(0, margin, sideMargin, margin);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, code - 1);
				params.setMargins(sideMargin, margin, sideMargin, margin);
			}
			controller.symbolKeys.add(row1View);
			rootLayout.addView(row1View, params);
		}
	}

	/**
	 * Places the enter, mode and space views with the same rules and sizes as the first steps of
	 * layoutKeys.
	 */
	private void addBottomActionButtons() {
		RelativeLayout.LayoutParams enterParams = new RelativeLayout.LayoutParams(doneWidth, doneHeight);
		enterParams.setMargins(sideMargin * 2, margin, leftMargin, margin);
		enterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		enterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.addView(controller.letterEnterButton, enterParams);
		RelativeLayout.LayoutParams modeParams = new RelativeLayout.LayoutParams(doneWidth, doneHeight);
		modeParams.setMargins(leftMargin, margin, sideMargin, margin);
		modeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		modeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(controller.letterSpaceButton, modeParams);
		RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(spaceKeyWidth, spaceKeyHeight);
		spaceParams.setMargins(sideMargin, margin, sideMargin, margin);
		spaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		spaceParams.addRule(RelativeLayout.LEFT_OF, 102);
		spaceParams.addRule(RelativeLayout.RIGHT_OF, 104);
		rootLayout.addView(controller.letterSwitchImage, spaceParams);
	}

	/**
	 * The shift key (1.5 keys), seven letters and the backspace (1.5 keys) add up to ten key
	 * widths. The row therefore lines up with the ten-key row above it, and all of it sits above
	 * the mode image 107.
	 */
	private void addTopRowKeys() {
		RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(funcKeyWidth, funcKeyHeight);
		funcParams.setMargins(leftMargin, margin, sideMargin, margin);
		funcParams.addRule(RelativeLayout.ABOVE, 107);
		funcParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(controller.shiftButton, funcParams);

		for (int row3Index = 0; row3Index < 7; ++row3Index) {
			int code = 1020 + row3Index;
			KeyLabelView row3View = createSymbolKey(KeyCodes.LETTERS_ROW3[row3Index], code, false);
			// Uses delHeight rather than keyHeight, so these letters match the height of the shift
			// and backspace keys beside them.
			RelativeLayout.LayoutParams gp = new RelativeLayout.LayoutParams(keySize, delHeight);
			gp.setMargins(sideMargin, margin, sideMargin, margin);
			gp.addRule(RelativeLayout.ABOVE, 107);
			if (row3Index == 0) {
				gp.setMargins(sideMargin, margin, sideMargin, margin);
				// The first letter follows the shift key 106; later letters follow id code − 1
				// (1020 → 1021 …).
				gp.addRule(RelativeLayout.RIGHT_OF, 106);
			} else {
				gp.addRule(RelativeLayout.RIGHT_OF, code - 1);
			}
			rootLayout.addView(row3View, gp);
			controller.letterKeys.add(row3View);
		}
		funcParams = new RelativeLayout.LayoutParams(delWidth, delHeight);
		funcParams.setMargins(sideMargin, margin, leftMargin, margin);
		funcParams.addRule(RelativeLayout.ABOVE, 107);
		funcParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.addView(controller.letterBackspaceButton, funcParams);
	}

	private void addLetterRowKeys() {
		// Nine keys, ids 1011–1019, above the shift key. The first key is indented by half a key
		// beyond leftMargin, so this row sits centred under the ten-key row.
		for (int row2Index = 0; row2Index < 9; ++row2Index) {
			int code = 1011 + row2Index;
			KeyLabelView row2View = createSymbolKey(KeyCodes.LETTERS_ROW2[row2Index], code, false);
			RelativeLayout.LayoutParams gp = new RelativeLayout.LayoutParams(keySize, keyHeight);
			gp.setMargins(sideMargin, margin, sideMargin, margin);
			gp.addRule(RelativeLayout.ABOVE, 106);
			if (row2Index == 0) {
				gp.setMargins(leftMargin + keySize / 2, margin, sideMargin, margin);
				gp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				gp.addRule(RelativeLayout.RIGHT_OF, code - 1);
			}
			rootLayout.addView(row2View, gp);
			controller.letterKeys.add(row2View);
		}
	}

	private void addLetterRowKeys2() {
		// The widest row: ten keys, ids 1001–1010. The first key's left margin is leftMargin,
		// which scaleSizes computed for exactly ten keys.
		for (int row1Index = 0; row1Index < 10; ++row1Index) {
			int code = 1001 + row1Index;
			KeyLabelView row1View = createSymbolKey(KeyCodes.LETTERS_ROW1[row1Index], code, false);
			RelativeLayout.LayoutParams gp = new RelativeLayout.LayoutParams(keySize, keyHeight);
			gp.setMargins(sideMargin, margin, sideMargin, margin);
			gp.addRule(RelativeLayout.ABOVE, 1011);
			if (row1Index == 0) {
				gp.setMargins(leftMargin, margin, sideMargin, margin);
				gp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				gp.addRule(RelativeLayout.RIGHT_OF, code - 1);
			}
			rootLayout.addView(row1View, gp);
			controller.letterKeys.add(row1View);
		}
	}

	/**
	 * The bottom row is done button 111, zero 991 and backspace 113, from left to right. Digits
	 * 1–9 get ids 992–1000 and form three rows of three above it.
	 */
	private void addNumberPad() {
		RelativeLayout.LayoutParams wideButtonParams = this.createKeyParams();
		wideButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		wideButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.rootLayout.addView(this.controller.numberEnterButton, wideButtonParams);
		KeyLabelView zeroView = this.createNumKey('0', 991);
		wideButtonParams = this.createKeyParams();
		wideButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		wideButtonParams.addRule(RelativeLayout.RIGHT_OF, 111);
		this.controller.numberKeys.add(zeroView);
		this.rootLayout.addView(zeroView, wideButtonParams);
		wideButtonParams = this.createKeyParams();
		wideButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		wideButtonParams.addRule(RelativeLayout.RIGHT_OF, 991);
		this.rootLayout.addView(this.controller.numberBackspaceButton, wideButtonParams);

		for (int i = 1; i < 10; ++i) {
			int code = 991 + i;
			KeyLabelView numView = this.createNumKey((char) (48 + i), code);
			wideButtonParams = this.createKeyParams();
			// Each digit sits above the digit three higher, and 7–9 fall back to zero. Example: i
			// = 2 gives below 5, so it is ABOVE 996 (digit 5). i = 8 gives 11 > 9, so it is ABOVE
			// 991 (zero).
			int below = i + 3 > 9 ? 0 : i + 3;
			wideButtonParams.addRule(RelativeLayout.ABOVE, 991 + below);
			// Digits 1, 4 and 7 start their rows at the left edge; the others follow the previous
			// digit's id.
			if (i % 3 == 1) {
				wideButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				wideButtonParams.addRule(RelativeLayout.RIGHT_OF, code - 1);
			}

			this.controller.numberKeys.add(numView);
			this.rootLayout.addView(numView, wideButtonParams);
		}
	}

	private RelativeLayout.LayoutParams createKeyParams() {
		// Returns new params on each call because every view needs its own rule set. The doubled
		// side margins leave wider gaps between pad keys.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.wideKeyWidth, keyHeight);
		params.setMargins(sideMargin * 2, margin, sideMargin * 2, margin);
		return params;
	}

	@Override
	final void buildActionButtons() {
		super.buildActionButtons();
		ImageButton shiftBtn = this.newImageButton(this.activity, 106, "backgroud_key_del");
		this.setScaledImage(shiftBtn, this.controller.loadPicture("image_shift_fa"), this.funcKeyWidth, this.funcKeyHeight, 0.6F);
		this.controller.shiftButton = shiftBtn;
		ImageButton mdChgBtn = this.newImageButton(this.activity, 107, "backgroud_key_space");
		this.setScaledImage(mdChgBtn, this.controller.loadPicture("image_logo"), this.funcKeyWidth, this.funcKeyHeight, 4.0F);
		this.controller.letterSwitchImage = mdChgBtn;
		Button enterBtn = new Button(this.activity);
		// Reads textSize, so it shows whatever scaleSizes last stored from the "完成" fit.
		enterBtn.setTextSize((float)this.textSize);
		enterBtn.setText("重置");
		enterBtn.setId(104);
		enterBtn.setTextColor(Color.BLACK);
		enterBtn.setBackgroundDrawable(this.controller.getDrawable("backgroud_key_done"));
		enterBtn.setPadding(0, 0, 0, 0);
		this.controller.letterSpaceButton = enterBtn;
		enterBtn = new Button(this.activity);
		enterBtn.setTextSize((float)this.textSize);
		enterBtn.setText("完成");
		enterBtn.setId(111);
		enterBtn.setTextColor(Color.BLACK);
		enterBtn.setBackgroundDrawable(this.controller.getDrawable("backgroud_key_done_subnumber"));
		enterBtn.setPadding(0, 0, 0, 0);
		this.controller.numberEnterButton = enterBtn;
		Button symbleBtn = new Button(this.activity);
		symbleBtn.setTextSize((float)this.textSize);
		symbleBtn.setText("完成");
		symbleBtn.setId(112);
		symbleBtn.setTextColor(Color.BLACK);
		symbleBtn.setBackgroundDrawable(this.controller.getDrawable("backgroud_key_done_symbol"));
		symbleBtn.setPadding(0, 0, 0, 0);
		this.controller.symbolSpaceButton = symbleBtn;
		ImageButton backSpaceBtn = this.newImageButton(this.activity, 113, "backgroud_key_done_subnumber");
		this.setScaledImage(backSpaceBtn, this.controller.loadPicture("image_key_del"), this.delWidth, this.delHeight, 0.6F);
		this.controller.numberBackspaceButton = backSpaceBtn;
		ImageButton symbolBackBtn = this.newImageButton(this.activity, 114, "backgroud_key_done_symbol");
		this.setScaledImage(symbolBackBtn, this.controller.loadPicture("image_key_del"), this.delWidth, this.delHeight, 0.6F);
		this.controller.symbolBackspaceButton = symbolBackBtn;
	}

	@Override
	final void applyPressStates() {
		// Each of the six buttons created in buildActionButtons except the mode image 107 gets the
		// controller as its click listener and a pressed background that matches its normal one.
		super.applyPressStates();
		this.controller.shiftButton.setOnClickListener(this.controller);
		this.controller.setKeyPressDrawables(this.controller.shiftButton, "backgroud_key_del", "backgroud_key_del_pressed");
		this.controller.letterSpaceButton.setOnClickListener(this.controller);
		this.controller.setKeyPressDrawables(this.controller.letterSpaceButton, "backgroud_key_done", "backgroud_key_done_pressed");
		this.controller.numberBackspaceButton.setOnClickListener(this.controller);
		this.controller.setKeyPressDrawables(this.controller.numberBackspaceButton, "backgroud_key_done_subnumber", "backgroud_key_done_subnumber_pressed");
		this.controller.numberEnterButton.setOnClickListener(this.controller);
		this.controller.setKeyPressDrawables(this.controller.numberEnterButton, "backgroud_key_done_subnumber", "backgroud_key_done_subnumber_pressed");
		this.controller.symbolBackspaceButton.setOnClickListener(this.controller);
		this.controller.setKeyPressDrawables(this.controller.symbolBackspaceButton, "backgroud_key_done_symbol", "backgroud_key_done_symbol_pressed");
		this.controller.symbolSpaceButton.setOnClickListener(this.controller);
		this.controller.setKeyPressDrawables(this.controller.symbolSpaceButton, "backgroud_key_done_symbol", "backgroud_key_done_symbol_pressed");
	}

	private KeyLabelView createSymbolKey(char ch, int id, boolean isSymbol) {
		// The background depends on isSymbol. The controller's touch listener, which drives the
		// key popup, is attached only while popupDisabled is false.
		KeyLabelView key = super.newCharKey(ch, id, isSymbol ? "backgroud_key_symbol" : "backgroud_key_letter");
		if (!this.controller.popupDisabled) {
			key.setOnTouchListener(this.controller.touchListener);
		}
		return key;
	}

	private KeyLabelView createNumKey(char ch, int id) {
		// Digit keys get press drawables instead of the touch listener, so pressing them shows no
		// popup.
		KeyLabelView key = super.newCharKey(ch, id, "backgroud_key_num");
		this.controller.setKeyPressDrawables(key, "backgroud_key_num", "backgroud_key_num_pressed");
		return key;
	}

	@Override
	public final int getKeyWidth(int row){
		return this.keySize;
	}

	@Override
	public final int getColumnCount(int row){
		return this.keyGap;
	}
}
