/*
 * Exposes a Cordova "pay" action that turns a JSON order from JavaScript into a PayModel, lets the
 * user pick a channel in PayChannelActivity, fetches payment data from a server and hands it to a
 * payment SDK. execute stores the model and the callback context. onActivityResult reads the
 * chosen channel and either runs GetPrepayIdTask, which builds a signed body, posts it with
 * httpPost and parses the reply, or, for channel "4", calls MXAPI to fetch a tn. pay then launches
 * UnifyPayPlugin or UPPayAssistEx, whose results come back to its listener or to onActivityResult.
 * payModel, payWay and tn are instance fields shared across these steps, and each new "pay" call
 * overwrites them.
 */
package com.welbefen.client.plugin.web.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.chinaums.pppay.unify.UnifyMd5;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.welbefen.client.R;
import com.welbefen.client.pay.model.PostonRequest;
import com.welbefen.client.pay.model.WXRequest;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.google.gson.Gson;
import com.unionpay.UPPayAssistEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXPay extends CordovaPlugin {
	private static final String TAG = "MXPay";
	/**
	 * Set in onActivityResult from the chosen channel ("wechat", "alipay" or "unionpay") and
	 * copied into every response object. It is null until a channel has been chosen, so
	 * getJSONObject leaves the key out; on a later call it still holds the previous payment's
	 * value.
	 */
	private String payWay = null;//支付方式
	/**
	 * Only the channel "4" path writes this field: the tn from getTnInfo on success, or the error
	 * message on failure. The result handlers in onActivityResult report it through tnObject.
	 */
	private String tn = null;
	/**
	 * Created once, on the first execute. It routes placement notices and failures to whatever
	 * context setAsyncCallbackContext stored last.
	 */
	private OnPayListener onPayListener;
	/**
	 * Parsed from the first argument of "pay", then given paychannel and msgType once the user
	 * picks a channel. GetPrepayIdTask, the channel "4" request and pay all read it.
	 */
	private PayModel payModel;//支付参数
	/**
	 * Holds the same context the listener holds. Final success is sent here directly, while
	 * failures go through onPayFail.
	 */
	private CallbackContext payCallbackContext;

	/**
	 * Callbacks through which the payment steps report to JavaScript. setAsyncCallbackContext must
	 * run before the others, and the others do nothing while no context is set.
	 */
	public interface OnPayListener {
		void setAsyncCallbackContext(CallbackContext callbackContext);//在execute中赋值

		void onPaySuccess(JSONObject jsonObject);

		void onPayFail(JSONObject jsonObject);

		void onFail(JSONObject jsonObject);
	}

	/**
	 * Handles only the "pay" action. Returning false for any other action lets Cordova report it
	 * as unknown. Returning true means the callback will be answered, either at once with an error
	 * or later, after PayChannelActivity returns.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (TextUtils.isEmpty(action)) {
			return false;
		}
		// The listener is made lazily and kept for the plugin's lifetime; each "pay" call only
		// swaps the context it answers.
		if (onPayListener == null) {
			onPayListener = new OnPayListener() {
				private CallbackContext asyncCallbackContext;

				@Override
				public void setAsyncCallbackContext(CallbackContext callbackContext) {
					asyncCallbackContext = callbackContext;
				}

				@Override
				public void onPaySuccess(JSONObject jsonObject) {
					if (asyncCallbackContext != null) {
						// The order is placed; the callback stays open for the pay control's answer.
						PluginResult placed = new PluginResult(PluginResult.Status.OK, jsonObject);
						placed.setKeepCallback(true);
						asyncCallbackContext.sendPluginResult(placed);
					}
				}

				// error() sends without keepCallback, so a failure closes the JavaScript callback
				// even after a placement notice has kept it open.
				@Override
				public void onPayFail(JSONObject jsonObject) {
					if (asyncCallbackContext != null) {
						asyncCallbackContext.error(jsonObject);
					}
				}

				@Override
				public void onFail(JSONObject jsonObject) {
					if (asyncCallbackContext != null) {
						asyncCallbackContext.error("Pay Fail!");
					}
				}
			};
		}

		if ("pay".equals(action)) {
			// This check covers only a null string. A malformed string makes Gson throw on the
			// next lines instead, and that exception propagates out of execute.
			if (args.getString(0) == null) {
				callbackContext.error(getJSONObject("1003", "下单参数为空!", payWay, null));
				return true;
			}

			Gson gson = new Gson();
			payModel = gson.fromJson(args.getString(0), PayModel.class);
			Log.e("WTPAY", "payModel : " + payModel.toString());
			// An amount is required before the channel screen opens, because it is passed there as
			// the "count" extra and later sent as totalAmount or txnAmt.
			if (payModel.getTotalAmount() == null || payModel.getTotalAmount().equalsIgnoreCase("")) {
				callbackContext.error(getJSONObject("1007", "金额不能为空!", payWay, null));
				return true;
			}

			// Both references receive the same context: failures and placement notices go through
			// the listener, final success through payCallbackContext.
			if (onPayListener != null) {
				onPayListener.setAsyncCallbackContext(callbackContext);
			}
			payCallbackContext = callbackContext;

			//启动新界面选择支付方案
			Intent intent = new Intent(cordova.getActivity(), PayChannelActivity.class).putExtra("count", payModel.getTotalAmount());
			// Request code 1021 ties the channel choice back to onActivityResult; passing this
			// plugin makes Cordova deliver that result here.
			cordova.startActivityForResult(this, intent, 1021);
			return true;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
		// A null intent ends here, and no callback is sent.
		if (requestCode == 1021) {
			if (intent == null) {
				return;
			}
			try {
				// If "result" is missing, channel is null and the first equalsIgnoreCase throws.
				// The catch below only prints the exception, so JavaScript receives nothing.
				final String channel = intent.getStringExtra("result");
				// Channels "1" to "3" share one path: record the channel and msgType on payModel,
				// set payWay, then post the signed order in GetPrepayIdTask. Only msgType and
				// payWay differ between them.
				if (channel.equalsIgnoreCase("1")) {//微信
					payModel.setPaychannel(channel);
					payModel.setMsgType("wx.appPreOrder");
					payWay = "wechat";
					new GetPrepayIdTask(payModel).execute();
				} else if (channel.equalsIgnoreCase("2")) {//支付宝
					payModel.setPaychannel(channel);
					payModel.setMsgType("trade.precreate");
					payWay = "alipay";
					new GetPrepayIdTask(payModel).execute();
				} else if (channel.equalsIgnoreCase("3")) {//银联在线
					payModel.setPaychannel(channel);
					payModel.setMsgType("qmf.order");
					payWay = "unionpay";
					new GetPrepayIdTask(payModel).execute();
				}else if (channel.equalsIgnoreCase("4")){//银联在线
					payModel.setPaychannel(channel);
					payModel.setMsgType("uac.appOrder");
					payWay = "unionpay";
					// The dialog is shown on the UI thread and dismissed in both callbacks below.
					final ProgressDialog dialog = ProgressDialog.show(cordova.getActivity(), cordova.getActivity().getString(R.string.app_tip), cordova.getActivity().getString(R.string.getting_prepayid));
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					// backUrl is always added, even when it is null; merId, orderId and txnAmt are
					// added only when non-empty. getMid() must be non-null here.
					param.add(new BasicNameValuePair("backUrl", payModel.getNotifyUrl()));
					if(!TextUtils.isEmpty(payModel.getMid().getUnionpay())){
						param.add(new BasicNameValuePair("merId", payModel.getMid().getUnionpay()));
					}
					if(!TextUtils.isEmpty(payModel.getMerOrderId())){
						param.add(new BasicNameValuePair("orderId", payModel.getMerOrderId()));
					}
					if(!TextUtils.isEmpty(payModel.getTotalAmount())){
						param.add(new BasicNameValuePair("txnAmt", payModel.getTotalAmount()));
					}
					// MXAPI posts param to getTnInfo and answers through this callback. A reply
					// whose responseCode is "80000" is treated as success.
					MXAPI.getInstance(this.cordova.getActivity()).invokeRequest("POST", "/unionpay/api/v2/getTnInfo", param, "application/json", null, null, new MXRequestCallBack(this.cordova.getActivity()) {
						@Override
						public void onSuccess(String data) {
							if (dialog != null) {
								dialog.dismiss();
							}
							Gson gson = new Gson();
							// The reply must parse as CloudQucikModel with a non-null
							// responseCode; otherwise a runtime exception leaves this callback.
							CloudQucikModel cloudQucikModel = gson.fromJson(data, CloudQucikModel.class);
							if(cloudQucikModel.getResponseCode().equalsIgnoreCase("80000")){//获取tn成功
								tn = cloudQucikModel.getData().getTn();
								Log.d(TAG, "doInBackground, getCloudQuickParam success = " + tn);
								try {
									JSONObject orderInfo = new JSONObject();
									JSONObject jsStr = new JSONObject(data);
									orderInfo.put("orderInfo", jsStr);
									orderInfo.put("payWay", payWay);
									// JavaScript first gets the raw reply as a placement notice
									// with the callback kept open. pay then starts the payment,
									// whose result closes the callback.
									onPayListener.onPaySuccess(orderInfo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								//调起支付
								pay(payModel.getPaychannel(), tn);
							}else {
								try {
									JSONObject jsStr = new JSONObject(data);
									// Any other responseCode is returned whole inside orderInfo
									// under code 1000.
									onPayListener.onPayFail(getJSONObject("1000", "下单请求成功!", payWay, jsStr));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(MXError error) {
							// On failure the error message replaces tn, so a later tnObject
							// carries that message.
							tn = error.getMessage();
							if (dialog != null) {
								dialog.dismiss();
							}
							Log.d(TAG, "doInBackground, getCloudQuickParam false = " + tn);//返回error信息
							onPayListener.onPayFail(getJSONObject("1005", "下单请求失败!", payWay, null));
						}
					});
				}else if (channel.equalsIgnoreCase("0")) {
					// Code 1008 reports the cancel value "0" from the channel screen; any value
					// other than "0" to "4" gets 1004.
					onPayListener.onPayFail(getJSONObject("1008", "用户取消支付", payWay, null));
				} else {
					onPayListener.onPayFail(getJSONObject("1004", "选择支付方式错误", payWay, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent != null && intent.hasExtra("pay_result")) {
			String payResult = intent.getStringExtra("pay_result");
			// Only "success", in any case, completes the call, with code "0000". Any other value
			// is reported as 1009 with that value as the message.
			if ("success".equalsIgnoreCase(payResult)) {
				if (payCallbackContext != null) {
					payCallbackContext.success(getJSONObject("0000", payResult, payWay, tnObject(tn)));
				}
			} else {
				onPayListener.onPayFail(getJSONObject("1009", payResult, payWay, tnObject(tn)));
			}
		}
	}

	/**
	 * 调起支付
	 *
	 * @param channel 支付渠道
	 * @param tn      支付字段
	 */
	private void pay(String channel, final String tn) {
		// The listener is set on the shared UnifyPayPlugin instance before sendPayRequest, so the
		// result of this request reaches it. Inside this method tn means the parameter, not the
		// field; for channels 1 to 3 it is the appPayRequest string.
		UnifyPayRequest msg = new UnifyPayRequest();
		UnifyPayPlugin.getInstance(this.cordova.getActivity()).setListener(new UnifyPayListener() {
			@Override
			public void onResult(String resultCode, String resultInfo) {
				// Only "0000" counts as paid and is sent through payCallbackContext. Every other
				// code becomes a 1009 failure, with the SDK's resultInfo as the message.
				if (!"0000".equals(resultCode)) {
					onPayListener.onPayFail(getJSONObject("1009", resultInfo, payWay, tnObject(tn)));
				} else if (payCallbackContext != null) {
					payCallbackContext.success(getJSONObject(resultCode, resultInfo, payWay, tnObject(tn)));
				}
			}
		});
		// Channels "1" to "3" map to UnifyPayRequest.payChannel by zero-padding, so "1" becomes
		// "01". A channel that no case lists falls through the switch without sending anything.
		switch (channel) {
			case "1":
				msg.payChannel = "01";
				msg.payData = tn;
				UnifyPayPlugin.getInstance(this.cordova.getActivity()).sendPayRequest(msg);
				break;
			case "2":
				msg.payChannel = "02";
				msg.payData = tn;
				Log.e("WTPAY", "payChannel: " + msg.payChannel + "  payData: " + msg.payData);
				UnifyPayPlugin.getInstance(this.cordova.getActivity()).sendPayRequest(msg);
				break;
			case "3":
				msg.payChannel = "03";
				msg.payData = tn;
				UnifyPayPlugin.getInstance(this.cordova.getActivity()).sendPayRequest(msg);
				break;
			case "4":
				// mode is read from the app configuration key "client_pay_cloud_mode" and passed
				// to UPPayAssistEx unchanged.
				String mode = ResourceUtil.getConfString(cordova.getActivity(), "client_pay_cloud_mode");
				// Registering this plugin before startPay makes Cordova route the returned
				// Activity result to onActivityResult, where "pay_result" is read.
				cordova.setActivityResultCallback(this);
				// When startPay returns UNPAID, the failure is reported at once; any other return
				// leaves the answer to onActivityResult.
				if (UPPayAssistEx.startPay(cordova.getActivity(), null, null, tn, mode) == UPPayAssistEx.UNPAID) {
					onPayListener.onPayFail(getJSONObject("1009", "unpaid", payWay, tnObject(tn)));
				}
				break;
			case "5":
				Log.d("debug", "---payPhonePay---");
				Toast.makeText(cordova.getActivity(), "payPhonePay", Toast.LENGTH_SHORT).show();
				try {
					JSONObject jsonObject = new JSONObject(tn);
					jsonObject.getString("tn");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
	}


	/**
	 * Posts the signed order body for channels 1 to 3 off the UI thread. It then turns the server
	 * reply into a placement notice plus a pay call, or into a failure code. Its payModel is the
	 * object the plugin field held when the task was created.
	 */
	private class GetPrepayIdTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		private PayModel payModel;

		public GetPrepayIdTask(PayModel payModel) {
			this.payModel = payModel;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; onPostExecute dismisses it before it
			// inspects the reply.
			dialog = ProgressDialog.show(cordova.getActivity(), cordova.getActivity().getString(R.string.app_tip), cordova.getActivity().getString(R.string.getting_prepayid));
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				cordova.getActivity().getPackageManager().getApplicationInfo(cordova.getActivity().getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (dialog != null) {
				dialog.dismiss();
			}

			// doInBackground returns null whenever httpPost gave nothing, whatever the cause (a
			// non-200 status, an exception or an empty body). It returns "1" when payModel has no
			// URL. These map to 1001 and 1002.
			if (json == null) {
				onPayListener.onPayFail(getJSONObject("1001", "订单返回信息为空!", payWay, null));
			} else if (json.equals("1")) {
				onPayListener.onPayFail(getJSONObject("1002", "参数URL错误!", payWay, null));
			} else {
				Log.i(TAG, "onPostExecute-->" + json);
				// On channel "4", a reply that contains "tn+" is taken as a tn: every "tn+" is
				// removed and the remainder is passed to pay.
				if (payModel.getPaychannel().equalsIgnoreCase("4") && json.contains("tn+")) {
					String tnStr = json.replace("tn+", "");
					pay(payModel.getPaychannel(), tnStr);
				} else {
					try {
						JSONObject orderInfo = new JSONObject();
						JSONObject jsStr = new JSONObject(json);
						orderInfo.put("orderInfo", jsStr);
						orderInfo.put("payWay", payWay);
						// The reply must be a JSON object with an errCode. A non-JSON reply or a
						// missing errCode throws and ends in the catch as 1005.
						String code = jsStr.getString("errCode");
						if (code.equalsIgnoreCase("SUCCESS")) {//成功进入 拉取支付 失败进行失败操做

							// getString throws when appPayRequest is absent, so a SUCCESS reply
							// without that key reaches the catch as 1005 rather than the 1000
							// branch below.
							Log.i(TAG, "appPayRequest=" + jsStr.getString("appPayRequest"));

							if (!jsStr.isNull("appPayRequest")) {
								// The placement notice is sent before pay, so it precedes the
								// SDK's result on the same kept-open callback.
								onPayListener.onPaySuccess(orderInfo);
								pay(payModel.getPaychannel(), jsStr.getString("appPayRequest"));
							} else {
								// Reached when errCode is SUCCESS but appPayRequest holds JSON
								// null; the whole reply is attached under code 1000.
								onPayListener.onPayFail(getJSONObject("1000", "下单请求成功!", payWay, jsStr));
							}
						} else {
							//失败
							onPayListener.onPayFail(getJSONObject("1005", "下单请求失败!", payWay, jsStr));
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// Any parse failure is reported as 1005 without the reply.
						onPayListener.onPayFail(getJSONObject("1005", "下单请求失败!", payWay, null));
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... Void) {
			// A missing URL is signalled by the string "1" rather than null, so onPostExecute can
			// tell it apart from an empty reply.
			String url = payModel.getUrl();

			if (url == null) {
				return "1"; // url 为空的时候返回
			}
			Log.d(TAG, "paychannel:" + payModel.getPaychannel());
			String entity = null;
			// Any channel that no case lists leaves entity null. httpPost then fails while
			// building its body and returns null, which onPostExecute reports as 1001.
			switch (payModel.getPaychannel()) {
				case "1":
					entity = getWeiXinParams(payModel);
					break;
				case "2":
					entity = getAliPayParam(payModel);
					break;
				case "3":
					entity = getPostParam(payModel);
					break;
				case "5":
					//订单参数始终为null
					break;
			}
			Log.d(TAG, "doInBackground, url = " + url);
			Log.d(TAG, "doInBackground, entity = " + entity);

			byte[] buf = httpPost(url, entity);
			if (buf == null || buf.length == 0) {
				return null;
			} else {
				// The bytes are decoded with the platform default charset, which is UTF-8 on
				// Android.
				String content = new String(buf);
				Log.d(TAG, "doInBackground, content = " + content);
				return content;
			}
		}
	}

	/**
	 * Builds the "wechat" order body. Every field goes into params as a string, with null turned
	 * into "". The map is then signed, and only non-empty values are copied to WXRequest, whose
	 * toString becomes the POST body. Because buildSignString also drops empty values, the body
	 * carries exactly the signed fields plus sign. getMid() and getTid() must be non-null, or this
	 * throws.
	 */
	private String getWeiXinParams(PayModel payModel) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("instMid", payModel.getInstMid() == null ? "" : payModel.getInstMid());
		params.put("merOrderId", payModel.getMerOrderId() == null ? "" : payModel.getMerOrderId());
		params.put("mid", payModel.getMid().getWechat() == null ? "" : payModel.getMid().getWechat());
		params.put("msgId", payModel.getMsgId() == null ? "" : payModel.getMsgId());
		params.put("msgSrc", payModel.getMsgSrc() == null ? "" : payModel.getMsgSrc());
		params.put("msgType", payModel.getMsgType() == null ? "" : payModel.getMsgType());
		params.put("requestTimestamp", payModel.getRequestTimestamp() == null ? "" : payModel.getRequestTimestamp());
		params.put("tid", payModel.getTid().getWechat() == null ? "" : payModel.getTid().getWechat());
		params.put("totalAmount", payModel.getTotalAmount() == null ? "" : payModel.getTotalAmount());
		params.put("tradeType", payModel.getTradeType() == null ? "" : payModel.getTradeType());
		// secureTransaction is fixed to "false" in both params and the request, so it is always
		// signed and always sent.
		params.put("secureTransaction", "false");
		params.put("srcReserve", payModel.getSrcReserve() == null ? "" : payModel.getSrcReserve());
		params.put("notifyUrl", payModel.getNotifyUrl() == null ? "" : payModel.getNotifyUrl());
		params.put("subAppId", "YOUR_WECHAT_APP_ID");

		// The signature is computed before sign is put into params, and buildSignString skips the
		// "sign" key anyway, so the signature never covers itself.
		String signString = buildSignString(params);

		String sign = signWithMd5(signString, payModel.getMd5SecretKey() == null ? "" : payModel.getMd5SecretKey(), "UTF-8");

		params.put("sign", sign);

		WXRequest request = new WXRequest();
		if (!TextUtils.isEmpty(params.get("tid"))) {
			request.tid = params.get("tid");
		}
		if (!TextUtils.isEmpty(params.get("msgSrc"))) {
			request.msgSrc = params.get("msgSrc");
		}
		if (!TextUtils.isEmpty(params.get("notifyUrl"))) {
			request.notifyUrl = params.get("notifyUrl");
		}
		if (!TextUtils.isEmpty(params.get("requestTimestamp"))) {
			request.requestTimestamp = params.get("requestTimestamp");
		}
		if (!TextUtils.isEmpty(params.get("merOrderId"))) {
			request.merOrderId = params.get("merOrderId");
		}
		if (!TextUtils.isEmpty(params.get("mid"))) {
			request.mid = params.get("mid");
		}
		if (!TextUtils.isEmpty(params.get("msgType"))) {
			request.msgType = params.get("msgType");
		}
		if (!TextUtils.isEmpty(params.get("msgId"))) {
			request.msgId = params.get("msgId");
		}
		if (!TextUtils.isEmpty(params.get("totalAmount"))) {
			request.totalAmount = params.get("totalAmount");
		}
		if (!TextUtils.isEmpty(params.get("instMid"))) {
			request.instMid = params.get("instMid");
		}
		if (!TextUtils.isEmpty(params.get("tradeType"))) {
			request.tradeType = params.get("tradeType");
		}
		if (!TextUtils.isEmpty(params.get("subAppId"))) {
			request.subAppId = params.get("subAppId");
		}

		request.sign = sign;

		request.secureTransaction = "false";
		if (!TextUtils.isEmpty(params.get("srcReserve"))) {
			request.srcReserve = params.get("srcReserve");
		}

		Log.e("WTPAY", "微信支付参数:" + request.toString());
		return request.toString();
	}

	/**
	 * Follows the same steps as getWeiXinParams, using the alipay entries of tid and mid, adding
	 * orderSource and merchantUserId and leaving out subAppId; the body is a PostonRequest.
	 */
	private String getAliPayParam(PayModel payModel) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("tid", payModel.getTid().getAlipay() == null ? "" : payModel.getTid().getAlipay());
		params.put("msgSrc", payModel.getMsgSrc() == null ? "" : payModel.getMsgSrc());
		params.put("requestTimestamp", payModel.getRequestTimestamp() == null ? "" : payModel.getRequestTimestamp());
		params.put("merOrderId", payModel.getMerOrderId() == null ? "" : payModel.getMerOrderId());
		params.put("totalAmount", payModel.getTotalAmount() == null ? "" : payModel.getTotalAmount());
		params.put("mid", payModel.getMid().getAlipay() == null ? "" : payModel.getMid().getAlipay());
		params.put("msgType", payModel.getMsgType() == null ? "" : payModel.getMsgType());
		params.put("instMid", payModel.getInstMid() == null ? "" : payModel.getInstMid());
		params.put("msgId", payModel.getMsgId() == null ? "" : payModel.getMsgId());
		params.put("orderSource", payModel.getOrderSource() == null ? "" : payModel.getOrderSource());
		params.put("merchantUserId", payModel.getMerchantUserId() == null ? "" : payModel.getMerchantUserId());
		params.put("secureTransaction", "false");
		params.put("srcReserve", payModel.getSrcReserve() == null ? "" : payModel.getSrcReserve());
		params.put("notifyUrl", payModel.getNotifyUrl() == null ? "" : payModel.getNotifyUrl());

		String signString = buildSignString(params);

		String sign = signWithMd5(signString, payModel.getMd5SecretKey() == null ? "" : payModel.getMd5SecretKey(), "UTF-8");

		params.put("sign", sign);

		PostonRequest request = new PostonRequest();
		if (!TextUtils.isEmpty(params.get("tid"))) {
			request.tid = params.get("tid");
		}
		if (!TextUtils.isEmpty(params.get("msgSrc"))) {
			request.msgSrc = params.get("msgSrc");
		}
		if (!TextUtils.isEmpty(params.get("notifyUrl"))) {
			request.notifyUrl = params.get("notifyUrl");
		}
		if (!TextUtils.isEmpty(params.get("requestTimestamp"))) {
			request.requestTimestamp = params.get("requestTimestamp");
		}
		if (!TextUtils.isEmpty(params.get("merOrderId"))) {
			request.merOrderId = params.get("merOrderId");
		}
		if (!TextUtils.isEmpty(params.get("totalAmount"))) {
			request.totalAmount = params.get("totalAmount");
		}
		if (!TextUtils.isEmpty(params.get("mid"))) {
			request.mid = params.get("mid");
		}
		if (!TextUtils.isEmpty(params.get("msgType"))) {
			request.msgType = params.get("msgType");
		}
		if (!TextUtils.isEmpty(params.get("instMid"))) {
			request.instMid = params.get("instMid");
		}
		if (!TextUtils.isEmpty(params.get("msgId"))) {
			request.msgId = params.get("msgId");
		}
		if (!TextUtils.isEmpty(params.get("orderSource"))) {
			request.orderSource = params.get("orderSource");
		}
		if (!TextUtils.isEmpty(params.get("merchantUserId"))) {
			request.merchantUserId = params.get("merchantUserId");
		}

		request.sign = sign;

		request.secureTransaction = "false";
		if (!TextUtils.isEmpty(params.get("srcReserve"))) {
			request.srcReserve = params.get("srcReserve");
		}

		Log.e("WTPAY", "支付宝支付参数:" + request.toString());
		return request.toString();
	}

	/**
	 * Follows the same steps for channel "3", without tid or mid but with mobile; the body is also
	 * a PostonRequest.
	 */
	private String getPostParam(PayModel payModel) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("msgSrc", payModel.getMsgSrc() == null ? "" : payModel.getMsgSrc());
		params.put("requestTimestamp", payModel.getRequestTimestamp() == null ? "" : payModel.getRequestTimestamp());
		params.put("merOrderId", payModel.getMerOrderId() == null ? "" : payModel.getMerOrderId());
		params.put("totalAmount", payModel.getTotalAmount() == null ? "" : payModel.getTotalAmount());
		params.put("msgType", payModel.getMsgType() == null ? "" : payModel.getMsgType());
		params.put("instMid", payModel.getInstMid() == null ? "" : payModel.getInstMid());
		params.put("mobile", payModel.getMobile() == null ? "" : payModel.getMobile());
		params.put("msgId", payModel.getMsgId() == null ? "" : payModel.getMsgId());
		params.put("orderSource", payModel.getOrderSource() == null ? "" : payModel.getOrderSource());
		params.put("merchantUserId", payModel.getMerchantUserId() == null ? "" : payModel.getMerchantUserId());
		params.put("secureTransaction", "false");
		params.put("srcReserve", payModel.getSrcReserve() == null ? "" : payModel.getSrcReserve());
		params.put("notifyUrl", payModel.getNotifyUrl() == null ? "" : payModel.getNotifyUrl());

		String signString = buildSignString(params);

		String sign = signWithMd5(signString, payModel.getMd5SecretKey() == null ? "" : payModel.getMd5SecretKey(), "UTF-8");

		params.put("sign", sign);

		PostonRequest request = new PostonRequest();
		if (!TextUtils.isEmpty(params.get("msgSrc"))) {
			request.msgSrc = params.get("msgSrc");
		}
		if (!TextUtils.isEmpty(params.get("requestTimestamp"))) {
			request.requestTimestamp = params.get("requestTimestamp");
		}
		if (!TextUtils.isEmpty(params.get("merOrderId"))) {
			request.merOrderId = params.get("merOrderId");
		}
		if (!TextUtils.isEmpty(params.get("totalAmount"))) {
			request.totalAmount = params.get("totalAmount");
		}
		if (!TextUtils.isEmpty(params.get("msgType"))) {
			request.msgType = params.get("msgType");
		}
		if (!TextUtils.isEmpty(params.get("instMid"))) {
			request.instMid = params.get("instMid");
		}
		if (!TextUtils.isEmpty(params.get("mobile"))) {
			request.mobile = params.get("mobile");
		}
		if (!TextUtils.isEmpty(params.get("msgId"))) {
			request.msgId = params.get("msgId");
		}
		if (!TextUtils.isEmpty(params.get("orderSource"))) {
			request.orderSource = params.get("orderSource");
		}
		if (!TextUtils.isEmpty(params.get("merchantUserId"))) {
			request.merchantUserId = params.get("merchantUserId");
		}

		request.sign = sign;

		request.secureTransaction = "false";
		if (!TextUtils.isEmpty(params.get("srcReserve"))) {
			request.srcReserve = params.get("srcReserve");
		}
		Log.e("WTPAY", "银联支付参数:" + request.toString());
		return request.toString();
	}

	/**
	 * Appends the key directly to the sign string, hashes the bytes in charset with
	 * UnifyMd5.md5Hex and upper-cases the hex. For example, content "mid=M1&totalAmount=100" and
	 * key "K" are hashed as "mid=M1&totalAmount=100K".
	 */
	public static String signWithMd5(String content, String publicKey,
									 String charset) {
		content = content + publicKey;
		String sign = UnifyMd5.md5Hex(getContentBytes(content, charset));
		return sign.toUpperCase();
	}

	/**
	 * A null or empty charset uses the platform default. An unsupported name becomes an unchecked
	 * RuntimeException, which the body builders do not catch.
	 */
	private static byte[] getContentBytes(String content, String charset) {
		if (charset == null || "".equals(charset)) {
			return content.getBytes();
		}
		try {
			return content.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:" + charset);
		}
	}

	/**
	 * Builds the string that is signed. The keys "sign" and "sign_type", and any key with a null
	 * or empty value, are left out. The remaining keys are sorted in String order, which for these
	 * ASCII keys is case-sensitive ascending ASCII, and joined as key=value with "&" between
	 * pairs; values are not escaped. Example: {totalAmount=100, mid=M1, srcReserve=""} gives
	 * "mid=M1&totalAmount=100".
	 */
	public static String buildSignString(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.size());

		// 所有参与传参的参数按照accsii排序（升序）
		for (String key : params.keySet()) {
			if ("sign".equals(key) || "sign_type".equals(key) || params.get(key) == null || params.get(key).equals(""))
				continue;
			keys.add(key);

		}

		Collections.sort(keys);

		StringBuilder signString = new StringBuilder();

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);

			if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
				signString.append(key + "=" + value);
			} else {
				signString.append(key + "=" + value + "&");
			}
		}
		Log.e("WTPAY", signString.toString());
		return signString.toString();
	}

	/**
	 * Returns the response body as bytes only for HTTP 200. A null or empty URL, any other status
	 * or any exception gives null, so callers cannot tell these cases apart. The call blocks,
	 * which is why it runs from doInBackground.
	 */
	public static byte[] httpPost(String partnerUrl, String entity) {
		if (null == partnerUrl || partnerUrl.length() == 0) {
			Log.e("SDK_Sample.Util", "httpPost, url is null");
			return null;
		}
		HttpClient httpClient = createHttpClient();
		HttpPost hp = new HttpPost(partnerUrl);

		try {
			// A null entity makes StringEntity throw IllegalArgumentException, which the catch
			// below turns into null.
			StringEntity reqEntity = new StringEntity(entity, "utf-8");
			hp.setEntity(reqEntity);
			// 设置类型
			hp.setHeader("Content-Type", "text/xml;charset=UTF-8");
			HttpResponse response = httpClient.execute(hp);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("SDK_Sample.Util", "httpGet fail, status code = "
						+ response.getStatusLine().getStatusCode());
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e12) {
			Log.e("SDK_Sample.Util",
					"httpPost exception, e = " + e12.getMessage());
			e12.printStackTrace();
		}
		return null;
	}

	/**
	 * Makes a new client on each call, with HTTP/1.1 and a UTF-8 content charset. Plain sockets
	 * serve port 80, and the default SSL socket factory serves port 443 with the
	 * browser-compatible hostname verifier. If any step throws, a DefaultHttpClient with library
	 * defaults is returned instead.
	 */
	private static HttpClient createHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// 校验证书中的主机名
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			BasicHttpParams params = new BasicHttpParams();
			// 设置基本参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// 设置http https支持
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Wraps a tn as {"tn": tn}. With a null tn, org.json's put removes the key, so the object is
	 * empty.
	 */
	private static JSONObject tnObject(String tn) {
		JSONObject order = new JSONObject();
		try {
			order.put("tn", tn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}

	/**
	 * 返回jsonObject
	 *
	 * @param code     code
	 * @param message  message
	 * @param payWay   payWay
	 * @param orderObj orderObj
	 */
	public JSONObject getJSONObject(String code, String message, String payWay, JSONObject orderObj) {
		// Builds {"response":{"code","message","payWay"},"orderInfo":{"orderInfo":orderObj}}. A
		// null payWay or orderObj leaves its key out, because put with null removes it; for
		// example, ("1008", msg, null, null) gives
		// {"response":{"code":"1008","message":msg},"orderInfo":{}}. Null is returned only if a
		// put throws JSONException.
		try {
			//response
			JSONObject response = new JSONObject();
			//orderInfo
			JSONObject orderInfoObject = new JSONObject();

			JSONObject returnObj = new JSONObject();
			response.put("code", code);
			response.put("message", message);
			response.put("payWay", payWay);
			orderInfoObject.put("orderInfo", orderObj);
			returnObj.put("response", response);
			returnObj.put("orderInfo", orderInfoObject);
			return returnObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
