/*
 * Static helpers that open the registration, login and account screens with explicit Intents,
 * copying the caller's phone number, mode flags, passwords, attribute lists or user token into
 * string-keyed extras. The receiving activities share these key names, so renaming a key here
 * means changing its reader as well. Several helpers take the same phone_register, email_register,
 * is_register and reset_password flags, so a mode can be carried from one screen to the next.
 */
package com.welbefen.client.regist.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbefen.client.R;
import com.welbefen.client.activity.PersonalInformationActivity;
import com.welbefen.client.login.ChangePhoneNumberActivity;
import com.welbefen.client.login.ForgetPasswordActivity;
import com.welbefen.client.login.LoginNormalActivity;
import com.welbefen.client.login.RealNameAuthenticationActivity;
import com.welbefen.client.login.RegisterActivity;
import com.welbefen.client.regist.AttrsParams;
import com.welbefen.client.regist.AttrsSettingActivity;
import com.welbefen.client.regist.PasswordActivity;
import com.welbefen.client.regist.PhoneActivity;
import com.welbefen.client.regist.SMSCodeActivity;
import com.welbefen.kit.internal.common.bean.UserToken;

import java.io.Serializable;
import java.util.List;

public class IntentUtil {
	/**
	 * 跳转到输入手机号页面
	 * 
	 * @param context
	 * @param phone_register
	 * @param email_register
	 * @param is_register
	 * @param reset_password
	 */
	public static void startPhoneActivity(Context context, boolean phone_register, boolean email_register, boolean is_register, boolean reset_password) {
		Intent intent = new Intent(context, PhoneActivity.class);
		intent.putExtra("phone_register", phone_register);
		intent.putExtra("email_register", email_register);
		intent.putExtra("is_register", is_register);
		intent.putExtra("reset_password", reset_password);
		// phone_number is set to an empty string so the receiver reads "" rather than null.
		intent.putExtra("phone_number", "");
		context.startActivity(intent);
	}

	/**
	 * 跳转到输入短信验证码页面
	 * 
	 * @param context
	 * @param phone_number
	 * @param reset_password
	 * @param phone_register
	 * @param is_register
	 */
	public static void startSMSCodeActivity(Context context, String phone_number, boolean reset_password, boolean phone_register, boolean is_register) {
		// This overload sets neither email_register nor num_message. Its booleans also come in a
		// different order from the longer overload (reset_password before phone_register), so
		// check the argument order when switching between them.
		Intent intent = new Intent(context, SMSCodeActivity.class);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("reset_password", reset_password);
		intent.putExtra("phone_register", phone_register);
		intent.putExtra("is_register", is_register);
		context.startActivity(intent);
	}

	/**
	 * 跳转到输入短信验证码页面
	 */
	public static void startSMSCodeActivity(Context context, String phone_number, boolean phone_register, boolean email_register, boolean reset_password, boolean is_register, String num_message) {
		Intent intent = new Intent(context, SMSCodeActivity.class);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("phone_register", phone_register);
		intent.putExtra("email_register", email_register);
		intent.putExtra("reset_password", reset_password);
		intent.putExtra("is_register", is_register);
		intent.putExtra("num_message", num_message);
		context.startActivity(intent);
	}

	/**
	 * 跳转到设置密码页面
	 */
	public static void startPasswordActivity(Context context, String phone_number, boolean phone_register, boolean email_register, boolean reset_password, boolean is_register,
			List<AttrsParams> params) {
		Intent intent = new Intent(context, PasswordActivity.class);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("phone_register", phone_register);
		intent.putExtra("email_register", email_register);
		intent.putExtra("reset_password", reset_password);
		intent.putExtra("is_register", is_register);
		// The cast selects the Serializable putExtra overload. A List that is not Serializable
		// throws ClassCastException here, and its elements must be serializable too.
		intent.putExtra("register_attrs_params", (Serializable) params);
		context.startActivity(intent);
	}

	/**
	 * 跳转到动态注册界面
	 */
	public static void startAttrsSettingActivity(Context context, String phone_number, String register_password, String confirm_password, List<AttrsParams> params) {
		Intent intent = new Intent(context, AttrsSettingActivity.class);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("register_password", register_password);
		intent.putExtra("confirm_password", confirm_password);
		intent.putExtra("register_attrs_params", (Serializable) params);
		context.startActivity(intent);
	}

	/**
	 * 跳转到登录界面
	 */
	public static void startLoginActivity(Context context) {
		// context must be an Activity, or the cast below throws ClassCastException after the login
		// screen has already started. overridePendingTransition comes right after startActivity
		// because Android applies the custom transition at that point.
		context.startActivity(new Intent(context, LoginNormalActivity.class));
		((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * 跳转到个人信息界面
	 */
	public static void startContactDetailMeActivity(Context context) {
		context.startActivity(new Intent(context, PersonalInformationActivity.class));
	}

	/**
	 * 跳转到实名认证界面
	 * 
	 * @param context
	 * @param phone_number
	 * @param reset_password
	 * @param userToken
	 */
	public static void startRealNameAuthenticationActivity(Context context, String phone_number, String reset_password, UserToken userToken) {
		// Here reset_password is a String rather than a boolean, so the receiver must read it with
		// getStringExtra.
		Intent intent = new Intent(context, RealNameAuthenticationActivity.class);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("reset_password", reset_password);
		intent.putExtra("register_user_token", userToken);
		context.startActivity(intent);
	}

	/**
	 * 跳转到registerActivity
	 */
	public static void startSetPasswordActivity(Context context, String phone_number, UserToken userToken) {
		// Opens RegisterActivity, the same activity that startRegisterActivity opens with no
		// extras, so the two launches differ only in their extras.
		Intent intent = new Intent(context, RegisterActivity.class);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("register_user_token", userToken);
		context.startActivity(intent);
	}

	/**
	 * 跳转到注册界面
	 */
	public static void startRegisterActivity(Context context) {
		context.startActivity(new Intent(context, RegisterActivity.class));
	}

	/**
	 * 跳转到忘记密码界面
	 */
	public static void startForgetPasswordActivity(Context context) {
		context.startActivity(new Intent(context, ForgetPasswordActivity.class));
	}

	/**
	 * 跳转到修改手机号界面
	 */
	public static void startChangePhoneNumberActivity(Context context) {
		context.startActivity(new Intent(context, ChangePhoneNumberActivity.class));
	}
}
