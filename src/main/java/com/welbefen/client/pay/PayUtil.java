/*
 * Fetches a pre-pay order from a payment route server and hands it to a payment SDK chosen by
 * channel type. GetPrepayIdTask shows a progress dialog, then posts to the server off the UI
 * thread through httpPost, which gets its client from createHttpClient. Back on the UI thread it
 * parses the JSON reply and, when errCode is SUCCESS, passes the appPayRequest string to the pay
 * helper matching its typetag. Failures at each step surface as a Toast or a log line, and nothing
 * is returned to the code that started the task.
 */
package com.welbefen.client.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.unionpay.UPPayAssistEx;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {

    public final static String TAG = "PayUtil";

    /**
     * The TYPE_ constants are the typetag values that onPostExecute switches on; a value outside 0
     * to 4 matches no case, so no payment helper is called.
     */
    private static final int TYPE_POSTON = 0; // 银联pos支付

    private static final int TYPE_WEIXIN = 1; // 微信支付

    private static final int TYPE_ALIPAY = 2; // 支付宝支付

    private static final int TYPE_CLOUD_QUICK_PAY = 3; // 银联云闪付

    private static final int TYPE_PHONE_PAY = 4; // 手机号支付

    /**
     * Holds its Context for the whole request because onPreExecute and onPostExecute both need it
     * for the dialog and the Toasts. The type chosen at construction picks both the server URL and
     * the pay helper.
     */
    private static class GetPrepayIdTask extends
            AsyncTask<Void, Void, String> {

        private Context mContext;

        private ProgressDialog dialog;

        /**
         * The default is only an initial value; the constructor always overwrites it with the
         * given type.
         */
        private int typetag = TYPE_POSTON;

        public GetPrepayIdTask(Context context, int type) {
            mContext = context;
            typetag = type;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts; the reference is kept so
            // onPostExecute can dismiss it.
            dialog = ProgressDialog.show(mContext, "提示", "正在获取预支付订单...");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mContext.getPackageManager()
                        .getApplicationInfo(mContext.getPackageName(),
                                PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Dismissed before any Toast so the outcome message is not hidden behind the dialog.
            if (dialog != null) {
                dialog.dismiss();
            }
            // doInBackground returns null both when httpPost gave null and when the body was
            // empty, so every transport failure shows this same network message.
            if (result == null) {
                String content = "network connect error";

                Toast.makeText(mContext,
                        ("获取prepayid失败，原因:" + content), Toast.LENGTH_LONG).show();
            } else {
                Log.i(TAG, "onPostExecute-->" + result);
                JSONObject returnInfo;
                try {
                    returnInfo = new JSONObject(result);

                    // The comparison ignores case, so "success" also counts. A JSONException
                    // thrown while reading these fields lands in the catch below and is only
                    // printed, with no Toast.
                    if (returnInfo.getString("errCode").equalsIgnoreCase(
                            "SUCCESS")) {
                        Log.i(TAG,
                                "appPayRequest="
                                        + returnInfo.getString("appPayRequest"));
                        if (returnInfo.isNull("appPayRequest")) {
                            Toast.makeText(mContext,
                                    "服务器返回数据格式有问题，缺少“appPayRequest”字段",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // 提交数据后成功
                            Toast.makeText(mContext, "获取prepayid成功",
                                    Toast.LENGTH_LONG).show();

                            // Every case passes the same appPayRequest string. The three
                            // UnifyPayPlugin channels send it whole, while payCloudQuickPay and
                            // payPhonePay parse it again as JSON to pull out a tn field.
                            switch (typetag) {
                                case PayUtil.TYPE_ALIPAY:
                                    payAliPay(returnInfo.getString("appPayRequest"), mContext);
                                    break;

                                case PayUtil.TYPE_WEIXIN:
                                    payWX(returnInfo.getString("appPayRequest"), mContext);
                                    break;

                                case PayUtil.TYPE_POSTON:
                                    payUMSPay(returnInfo.getString("appPayRequest"), mContext);
                                    break;

                                case PayUtil.TYPE_CLOUD_QUICK_PAY:
                                    payCloudQuickPay(returnInfo.getString("appPayRequest"), mContext);
                                    break;


                                case PayUtil.TYPE_PHONE_PAY:
                                    payPhonePay(returnInfo.getString("appPayRequest"), mContext);
                                    break;

                            }

                            if (typetag == PayUtil.TYPE_POSTON
                                    || typetag == PayUtil.TYPE_WEIXIN
                                    || typetag == PayUtil.TYPE_ALIPAY || typetag == PayUtil.TYPE_CLOUD_QUICK_PAY) {
                            } else if (typetag == TYPE_PHONE_PAY) {
                            }
                        }
                    } else {
                        // 服务端错误
                        String content = String.format("获取prepayid失败，原因:%s",
                                returnInfo.getString("errMsg"));
                        // The server's errMsg text is shown as it came, inside the failure
                        // message.
                        Toast.makeText(mContext, content, Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... params) {
            // TYPE_WEIXIN requests go to a different host; every other type uses this default.
            String URL = "https://qr-test2.chinaums.com/netpay-route-server/api/";
            if (typetag == TYPE_WEIXIN) {
                URL = "https://mobl-test.chinaums.com/netpay-route-server/api/";
            }
            Log.d(TAG, "typetag:" + typetag);
            Log.d(TAG, "doInBackground, url = " + URL);
            String entity = null;
            Log.d(TAG, "doInBackground, entity = " + entity);
            // Runs on the worker thread, so the blocking POST does not stall the UI.
            byte[] buf = httpPost(URL, entity);

            // Null and zero-length bodies are treated alike; both end as the network error message
            // in onPostExecute.
            if (buf == null || buf.length == 0) {
                return null;
            }
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String content = new String(buf);
            Log.d(TAG, "doInBackground, content = " + content);
            return content;
        }
    }

    /**
     * The three UnifyPayPlugin helpers differ only in payChannel: "01" here, "02" for TYPE_ALIPAY,
     * "03" for TYPE_POSTON. The plugin instance for the context starts the payment, and nothing
     * comes back to this method.
     */
    private static void payWX(String order, Context context) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "01";// 微信支付分配的渠道号
        msg.payData = order;// 从业务服务器生成的预支付订单信息
        UnifyPayPlugin.getInstance(context).sendPayRequest(msg);// 启动插件发起支付请求
    }

    private static void payAliPay(String order, Context context) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "02";// 支付宝支付分配的渠道号
        msg.payData = order;// 从业务服务器生成的预支付订单信息
        UnifyPayPlugin.getInstance(context).sendPayRequest(msg);// 启动插件发起支付请求

    }

    private static void payUMSPay(String order, Context context) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "03";// 银联支付分配的渠道号
        msg.payData = order;// 从业务服务器生成的预支付订单信息
        UnifyPayPlugin.getInstance(context).sendPayRequest(msg);// 启动插件发起支付请求

    }

    /**
     * If order is not valid JSON or has no tn field, tn falls back to the empty string and
     * startPay is still called with it. The two null arguments and the mode "00" are passed as
     * given.
     */
    private static void payCloudQuickPay(String order, Context context) {
        String tn;
        try {
            JSONObject jsonObject = new JSONObject(order);
            tn = jsonObject.getString("tn");
        } catch (JSONException e) {
            e.printStackTrace();
            tn = "";
        }
        UPPayAssistEx.startPay(context, null, null, tn, "00");
    }

    /**
     * Shows a short Toast, then parses order for tn the same way as payCloudQuickPay, leaving tn
     * null if parsing fails.
     */
    private static void payPhonePay(String order, Context context) {
        Log.d("debug", "---payPhonePay---");
        Toast.makeText(context, "payPhonePay", Toast.LENGTH_SHORT).show();

        String tn = null;
        try {
            JSONObject jsonObject = new JSONObject(order);
            tn = jsonObject.getString("tn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * Returns the response body only for HTTP 200. An empty url, any other status, and any
     * exception during the request all log and then return null, so callers need only a null
     * check. The body is sent as UTF-8 with a text/xml content type.
     */
    public static byte[] httpPost(String url, String entity) {
        if (null == url || url.length() <= 0) {
            Log.e("SDK_Sample.Util", "httpPost, url is null");
            return null;
        }

        HttpClient httpClient = createHttpClient();

        HttpPost httpPost = new HttpPost(url);
        try {
            StringEntity stringEntity = new StringEntity(entity, "utf-8");

            httpPost.setEntity(stringEntity);

            httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");

            HttpResponse resp = httpClient.execute(httpPost);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toByteArray(resp.getEntity());
            } else {
                Log.e("SDK_Sample.Util",
                        "httpGet fail, status code = "
                                + resp.getStatusLine().getStatusCode());
                return null;
            }

        } catch (Exception e) {
            Log.e("SDK_Sample.Util", "httpPost exception, e = " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a client whose scheme registry maps http to port 80 and https to port 443, using
     * HTTP/1.1 and UTF-8 as the default content charset. The thread-safe connection manager lets
     * one client serve concurrent requests. If any setup step throws, a plain default client is
     * returned instead, so this method never returns null.
     */
    private static HttpClient createHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
