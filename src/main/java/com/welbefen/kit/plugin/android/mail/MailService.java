/*
 * Registers an exchange mail account by POSTing the email, the username and an encrypted password
 * to REGIST_EXCHANGE_URL, along with a separate map holding an MD5 signature of the current user's
 * name; the result goes to the caller's callback.
 */
package com.welbefen.kit.plugin.android.mail;

import android.content.Context;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.callback.MXRequestCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MailService {
	
	public static final String MAIL_PASSWORD_ENCRYPT_IV = "a6v1vu4nfq3d2ic1";
	public static final String REGIST_EXCHANGE_URL = "/api/v2/exchange/register";


	public void registExchange(Context context, String email, String userName, String passwordKey, MXRequestCallBack callback){
		List<NameValuePair> parameter = new ArrayList<>();
		parameter.add(new BasicNameValuePair("email", email));
		parameter.add(new BasicNameValuePair("username", userName));
		
		// passwordKey is a lookup key: the plain password is read from values stored through MXAPI
		// and is never passed in directly.
		String password = MXAPI.getInstance(context).getValue(context, passwordKey);
		// Encrypted with the fixed IV constant and the email as inputs, so the same password sent
		// for different emails can yield different strings.
		password = MXAPI.getInstance(context).encryptString(MAIL_PASSWORD_ENCRYPT_IV, email, password);
		parameter.add(new BasicNameValuePair("password", password));
		
        // TreeMap keeps its keys sorted and holds one entry, the sign; it goes to invokeRequest
        // separately from the form parameters.
        TreeMap<String,String> params = new TreeMap<>();
        String text = MXAPI.getInstance(context).currentUser().getName();
		params.put("EMAIL_DISTRIBUTE_SIGN", MXAPI.getInstance(context).getMD5String(text));
		MXAPI.getInstance(context).invokeRequest("POST", REGIST_EXCHANGE_URL, parameter, null, null, params, null, null, callback);
	}
	
}
