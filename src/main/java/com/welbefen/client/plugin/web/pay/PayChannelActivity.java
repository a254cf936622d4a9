/*
 * Shows an order total that arrives as a fen digit string, lets the user pick one of four payment
 * channels, and hands the choice back to the calling activity. init binds the views, formats the
 * amount and attaches the listeners. Every exit goes through finishView, which stores a string
 * under "result" with RESULT_OK and finishes. The codes are "1" to "4" for the channels, "0" for
 * back, and an error text when no amount was passed.
 */
package com.welbefen.client.plugin.web.pay;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;

import java.math.BigDecimal;

public class PayChannelActivity extends RootActivity {
    /**
     * An optional minus sign followed by one or more digits; used with matches(), so the whole
     * string must fit.
     */
    public static final String CURRENCY_FEN_REGEX = "\\-?[0-9]+";

    private ImageView btnBack;
    private RadioButton rbWx;
    private RadioButton rbAli;
    private RadioButton rbPost;
    private RadioButton rbQuick;
    private Button btnPay;

    private TextView tvCount;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.system_pay_channel);
        init();

    }

    private void init() {
        btnBack = (ImageView) findViewById(R.id.pay_channel_iv_back);
        tvCount = (TextView) findViewById(R.id.pay_count);

        radioGroup = (RadioGroup) findViewById(R.id.pay_radiogroup);

        btnPay = (Button) findViewById(R.id.pay_btn_pay);
        rbWx = (RadioButton) findViewById(R.id.pay_radio_wx);
        rbAli = (RadioButton) findViewById(R.id.pay_radio_alipay);
        rbPost = (RadioButton) findViewById(R.id.pay_radio_post);
        rbQuick = (RadioButton) findViewById(R.id.pay_radio_quick);

        final Intent intent = getIntent();
        String count = intent.getStringExtra("count");
        // Leading zeros are stripped so that the length checks below count only significant fen
        // digits, e.g. "0050" becomes "50".
        while (count != null && count.startsWith("0")) {
            count = count.substring(1);
        }
        // The last two digits become the fractional part: "5" gives "0.05", "50" gives "0.50",
        // "150" gives "1.50" and "12345" gives "123.45".
        if (count != null) {
            if (count.length() == 1) {
                count = "0.0" + count;
            } else if (count.length() == 2) {
                count = "0." + count;
            } else if (count.length() == 3) {
                count = count.substring(0, count.length() - 2) + "."
                        + count.substring(count.length() - 2);
            } else {
                count = count.substring(0, count.length() - 2) + "."
                        + count.substring(count.length() - 2);
            }
            tvCount.setText(count);
        } else {
            // The result then carries this message instead of a channel code. finish() does not
            // return from init, so the listeners below are still set up.
            finishView("未获取到总金额");
        }

        final Drawable drawableUnCheck = getResources().getDrawable(R.drawable.pay_uncheck);
        // setCompoundDrawables draws a drawable within its current bounds, so each icon needs
        // bounds set before it is attached.
        drawableUnCheck.setBounds(0, 0, drawableUnCheck.getMinimumWidth(),
                drawableUnCheck.getMinimumHeight());

        final Drawable drawableCheck = getResources().getDrawable(R.drawable.pay_check);
        drawableCheck.setBounds(0, 0, drawableCheck.getMinimumWidth(), drawableCheck.getMinimumHeight());

        // The default is checked before the listener exists, so this first check does not run the
        // icon swap below.
        rbWx.setChecked(true);
        // RadioGroup监听事件
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This is the same id as checkedId. The chosen button gets the check icon and the
                // other three get the uncheck icon.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.pay_radio_wx:
                        rbWx.setCompoundDrawables(null, null, drawableCheck, null);
                        rbAli.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbPost.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbQuick.setCompoundDrawables(null, null, drawableUnCheck, null);
                        break;
                    case R.id.pay_radio_alipay:
                        rbWx.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbAli.setCompoundDrawables(null, null, drawableCheck, null);
                        rbPost.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbQuick.setCompoundDrawables(null, null, drawableUnCheck, null);
                        break;
                    case R.id.pay_radio_post:
                        rbWx.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbAli.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbPost.setCompoundDrawables(null, null, drawableCheck, null);
                        rbQuick.setCompoundDrawables(null, null, drawableUnCheck, null);
                        break;
                    case R.id.pay_radio_quick:
                        rbWx.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbAli.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbPost.setCompoundDrawables(null, null, drawableUnCheck, null);
                        rbQuick.setCompoundDrawables(null, null, drawableCheck, null);
                        break;
                }
            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked button maps to a code from "1" to "4". If no button is checked, no
                // case matches and the activity stays open.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.pay_radio_wx:
                        finishView("1");
                        break;
                    case R.id.pay_radio_alipay:
                        finishView("2");
                        break;
                    case R.id.pay_radio_post:
                        finishView("3");
                        break;
                    case R.id.pay_radio_quick:
                        finishView("4");
                        break;
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishView("0");
            }
        });


    }

    /**
     * Every close of this screen passes through here, so callers always receive RESULT_OK and read
     * the outcome only from the "result" string.
     */
    public void finishView(String payChannel) {
        Intent intent = new Intent();
        intent.putExtra("result", payChannel);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back behaves like the back icon and returns "0" rather than RESULT_CANCELED.
        finishView("0");
    }

    /**
     * 分换为元
     */
    public String changeF2Y(String amount) throws Exception {
        // Rejects decimals, blanks and signs other than a leading minus before any parsing
        // happens.
        if (!amount.matches(CURRENCY_FEN_REGEX)) {
            throw new Exception("金额格式有误");
        }

        // Dividing by 100 always terminates, so BigDecimal.divide gives the exact yuan value:
        // "150" gives "1.5", "100" gives "1" and "-7" gives "-0.07". Digit strings outside the
        // long range make Long.valueOf throw NumberFormatException.
        return BigDecimal.valueOf(Long.valueOf(amount)).divide(new BigDecimal(100)).toString();
    }
}
