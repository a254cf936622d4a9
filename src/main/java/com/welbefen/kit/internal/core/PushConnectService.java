/*
 * Runs an MQTT push connection inside an Android service, driven by start intents, a
 * package-scoped stop broadcast and network changes. The static helpers build intents for the
 * class that getService picks by push-dependent mode. onStartCommand then dispatches on their
 * extras: the force-close flag clears the MQTT client, the start-MQTT flag connects, and anything
 * else, including a null intent, hands off to PushToolService. onCreate registers the receiver and
 * schedules a delayed self-start only after the database, MQTT readiness, push host, user and
 * token checks pass; otherwise it stops the service. The last MQTT status is saved through
 * MXPreferenceEngine, MqttStatusHandler reacts to status messages from MXMQTTClient, and lock
 * serializes connecting with the stop and destroy paths.
 */
package com.welbefen.kit.internal.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.push.MXMQTTClient;
import com.welbefen.kit.internal.core.push.MXMQTTClientConfig;
import com.welbefen.kit.internal.core.push.PushErrorDetector;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.core.socket.PushServiceBinder;
import com.welbefen.kit.internal.push.MXPushKeeperService;
import com.welbefen.kit.internal.push.MainPushConnectService;
import com.welbefen.kit.internal.push.PushUtil;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Service that holds the MQTT push connection: it starts, stops and
 * reconnects the MQTT client depending on the intents it receives.
 */
public class PushConnectService extends Service {

	private static final String LOG_TAG = "PushConnectService";
	public static final String LOG_TAG_LIFE = "PushConnectServiceLife";
	private static final int MQTT_CONNECTION_SUBSCRIBE_LEVEL = 0;
	/**
	 * Boolean extra that makes onStartCommand clear the MQTT client while the service itself keeps
	 * running.
	 */
	private static String MX_INTENT_MQTT_FORCE_CLOSE = "MX_INTENT_MQTT_FORCE_CLOSE";
	/**
	 * Suffix appended to the package name to form the stop broadcast action, so each package's
	 * service only matches its own stop broadcast.
	 */
	private static String MX_INTENT_MQTT_SERVICE_STOP = ".MX_MQTT_FINISH";

	/**
	 * Extra carrying the sender's System.currentTimeMillis(); the receiver only uses it to log how
	 * long the broadcast took to arrive.
	 */
	public static final String SERVICE_STOP_TIMESTAMP = "SERVICE_STOP_TIMESTAMP";

	/**
	 * Boolean extra that selects the connect branch of onStartCommand; when it is absent or false,
	 * a non-null intent is routed to PushToolService instead.
	 */
	public static final String START_PUSH_SERVICE_TO_MQTT = "push_service_to_mqtt";
	public static final String START_PUSH_SERVICE_TO_PUSH_TASK = "push_service_to_push_task";
	public static final String PUSH_CONNECT_SERVICE_ALARM = "pushConnectService.alarm";
	/**
	 * Extra set on the delayed self-start from onCreate; onStartCommand does not read it, so that
	 * intent takes the PushToolService branch.
	 */
	public static final String PUSH_START_ERROR_CORRECT = "push_start_error_correct";

	/**
	 * A new binder is created on each onBind call, and the reference is dropped in onDestroy.
	 */
	private PushServiceBinder mBinder;
	/**
	 * Push client id of the stored account, as a string; set in onCreate and again before each
	 * connect from onStartCommand, then passed to the MQTT config and the error detector.
	 */
	private String clientId;
	/**
	 * Created in onCreate on the main thread, so its messages run on the main looper;
	 * connectClient hands it to MXMQTTClient before every init.
	 */
	private MqttStatusHandler mqttStatusHandler = null;
	/**
	 * Held while connecting, while issuing the close on the stop broadcast and in onDestroy, so
	 * those calls to the shared MXMQTTClient do not interleave.
	 */
	private Object lock = new Object();
	/**
	 * Recreated on each connect attempt that has an account, and read by MqttStatusHandler when a
	 * connection-lost message arrives.
	 */
	private PushErrorDetector pushErrorDetector;
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
	 * so onDestroy checks this flag first.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Registered without a scheduler handler, so onReceive runs on the main thread; it handles the
	 * stop action and connectivity changes.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final android.content.Context context,
		                      android.content.Intent intent) {
			MXLog.log(
					"mxpush",
					"[PC] [BroadcastReceiver Action:]" + intent.getAction());
			// The action is built exactly as stopService builds it, package name plus suffix, so
			// the two must stay in step.
			if ((context.getPackageName() + MX_INTENT_MQTT_SERVICE_STOP)
					.equals(intent.getAction())) {
				MXLog.log(
						"mxpush",
						"[PC] [BroadcastReceiver]stopSelf!");
				synchronized (lock) {
					long timeStamp = intent.getLongExtra(SERVICE_STOP_TIMESTAMP,
							0);
					MXLog.log(
							"mxpush",
							"[PC] [BroadcastReceiver]stopSelf timeDif is {}",
							System.currentTimeMillis() - timeStamp);
					// clear is asynchronous; on success the status is reset to BLANK and the
					// service stops, on failure the status becomes CLOSE_FAIL and the process is
					// killed.
					MXMQTTClient.getInstance().clear(
							new MXMQTTClient.MqttCloseListener() {

								@Override
								public void onSuccess() {
									MXLog.log(
											"mxpush",
											"[PC] [MXMQTTClient close]stopSelf!");
									MXPreferenceEngine
											.getInstance(
													PushConnectService.this)
											.saveMqttConnectStatus(
													Constant.LastMqttStatus.BLANK);
									// stopSelf leads to onDestroy, which calls clear on the client
									// a second time.
									PushConnectService.this.stopSelf();
								}

								@Override
								public void onFailure(Throwable error) {
									MXLog.log(
											"mxpush",
											"[PC] [MXMQTTClient onFailure close]stopSelf!");
									MXPreferenceEngine
											.getInstance(
													PushConnectService.this)
											.saveMqttConnectStatus(
													Constant.LastMqttStatus.CLOSE_FAIL);
									// if closing mqtt fails, kill the process
									killService(context);
								}
							});
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				MXLog.log("mxmqttprocess",
						"[PC] [onReceive]network status change!");
				// Only a change that leaves the network connected, with a user stored, schedules a
				// check.
				boolean isConnected = WBSysUtils.isNetworkConnected(context);
				if (!isConnected) {
					return;
				}
				UserAccount account = (UserAccount) WBSysUtils
						.readObj("user");
				if (account == null) {
					return;
				}
				try {
					// Example: a configured "30000" waits 30 seconds; a missing, empty, unparsable
					// or "0" value leaves delay at 0 and falls back to 120000 ms, two minutes.
					String config = ResourceUtil
							.getConfString(
									ContextProvider.getContext(),
									"mx_mqtt_lost_reconnect_interval_time");
					long delay = 0;
					if (!TextUtils.isEmpty(config)) {
						try {
							delay = Long.parseLong(config);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (delay == 0) {
						delay = 1000 * 60 * 2;
					}
					// Created inside onReceive on the main thread, so it posts to the main looper.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MXLog.log("mxmqttprocess",
									"[PC] [onReceive] network status change, check Mqtt is Connected");
							// The status is read when the delay expires, not when the broadcast
							// arrived, so a connection that reached SUBSCRIBEED during the wait is
							// left alone.
							int connectStatus = MXPreferenceEngine
									.getInstance(context)
									.getMqttConnectStatus();
							// connectStatus is subscribeed to return
							if (connectStatus == Constant.LastMqttStatus.SUBSCRIBEED) {
								return;
							}
							PushToolService.startServiceToStartTask(context);
						}
					}, delay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Sends no extras, so onStartCommand routes the intent to PushToolService.
	 */
	public static synchronized void startServiceToPushTask(Context context) {
		MXLog.log("mxmqttprocess",
				"[PushConnectService] [startServiceToPushTask]  service start ...");
		Intent intent = new Intent(context.getApplicationContext(),
				getService());
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.startService(intent);
	}

	/**
	 * just to start mqtt
	 * 
	 * @param context
	 */
	public static synchronized void startServiceToStartMqtt(Context context) {
		MXLog.log("mxmqttprocess",
				"[PushConnectService] [startServiceToMqtt]  service start ...");
		Intent intent = new Intent(context.getApplicationContext(),
				getService());
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// This extra selects the connect branch, which also starts MXPushKeeperService.
		intent.putExtra(START_PUSH_SERVICE_TO_MQTT, true);
		context.startService(intent);
	}

	/**
	 * just to stop mqtt
	 * 
	 * @param context
	 */
	public static synchronized void startServiceToStopMqtt(Context context) {
		MXLog.log("mxmqttprocess",
				"[PushConnectService] [startServiceToStopMqtt] stop Mqtt");
		MXLog.log("mxpush",
				"[PushConnectService] [startServiceToStopMqtt] stop Mqtt");
		// When the service is not running, only the saved status is reset to BLANK instead of
		// starting the service just to close MQTT.
		if (!PushUtil.isServiceRunning(context,
				PushConnectService.getService())) {
			MXLog.log("mxmqttprocess",
					"[PushConnectService] [startServiceToStopMqtt] stop Mqtt  service is not exist");
			MXLog.log("mxpush",
					"[PushConnectService] [startServiceToStopMqtt] stop Mqtt  service is not exist");
			MXPreferenceEngine.getInstance(context).saveMqttConnectStatus(
					Constant.LastMqttStatus.BLANK);
			return;
		}
		Intent intent = new Intent(context.getApplicationContext(),
				getService());
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.putExtra(MX_INTENT_MQTT_FORCE_CLOSE, true);
		context.startService(intent);
	}

	/**
	 * Stops mqtt and the service.
	 *
	 * @param context
	 */
	public static synchronized void stopService(final Context context) {
		MXLog.e(LOG_TAG, "stopService  ");
		MXLog.log("mxpush",
				"[PC] [stopService]");
		// The check uses getService, so it looks for whichever service class the current mode
		// uses.
		boolean serviceExist = PushUtil.isServiceRunning(context,
				PushConnectService.getService());
		// if service not start ,return;
		if (!serviceExist) {
			return;
		}
		//cancel alarm
		MXPushKeeperService.cancelJobAlarmSub(context);
		MXLog.log("mxpush",
				"[PC] [startPushService]isServiceExist : {}", serviceExist);
		// The broadcast reaches the receiver in the running service, which closes MQTT and then
		// calls stopSelf or kills the process.
		Intent intentBroadCast = new Intent(context.getPackageName()
				+ MX_INTENT_MQTT_SERVICE_STOP);
		intentBroadCast.putExtra(SERVICE_STOP_TIMESTAMP,
				System.currentTimeMillis());
		context.sendBroadcast(intentBroadCast);
		// check again after a short delay whether the service has stopped
		ThreadPoolManager.getGlobalScheduledThreadPool().schedule(new TimerTask(){
			@Override
			public void run(){
				if (PushUtil.isServiceRunning(context,
						PushConnectService.class)
						&& !MXKit.getInstance().isPushDependentMode()) {
					killService(context);
				} else {
					if (MXKit.getInstance().isPushDependentMode()){
						Intent intentBroadCast = new Intent(context
								.getPackageName()
								+ MX_INTENT_MQTT_SERVICE_STOP);
						intentBroadCast.putExtra(SERVICE_STOP_TIMESTAMP,
								System.currentTimeMillis());
						context.sendBroadcast(intentBroadCast);
					}
				}
			}
		}, 500, TimeUnit.MILLISECONDS);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		MXLog.e(LOG_TAG, "[onBind] ");

		mBinder = new PushServiceBinder(this);
		return mBinder;
	}

	@Override
	public void onCreate() {
		MXLog.e(LOG_TAG, "[onCreate]");
		MXLog.log("mxpush",
				"[PC] [onCreate]pid:{}", Process.myPid());
		MXLog.log("mxmqttprocess",
				"[PC] [onCreate]pid:{}", Process.myPid());
		// The checks run in order, and each failure calls the instance stopService, which cancels
		// the keeper alarm, stops the service and, outside push-dependent mode, kills this
		// process.
		boolean isDbReady = WBSysUtils.dbReday();
		if (!isDbReady
				|| !MXMQTTClient.isReadyToMqttConnect(PushConnectService.this)) {
			MXLog.e(LOG_TAG, "dbReday not reday!");
			stopService();
			return;
		} else {
			if (TextUtils.isEmpty(MXKit.getInstance().getKitConfiguration()
					.getPushHost())) {
				MXLog.log("mxpush",
						"[PC] push host is null and return!");
				stopService();
				return;
			}

			UserAccount account = (UserAccount) WBSysUtils
					.readObj("user");
			if (account == null) {
				MXLog.log("mxpush",
						"[PC] current user is null and return!");
				stopService();
				return;
			}

			UserToken userToken = MXPreferenceEngine.getInstance(
					PushConnectService.this).getUserToken();
			if (userToken == null) {
				MXLog.log("mxpush",
						"[PC] token is null and return!");
				stopService();
				return;
			}
			// String.valueOf turns the account's push client id into the MQTT client id.
			clientId = String.valueOf(account.getPush_client_id());
			mqttStatusHandler = new MqttStatusHandler();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getPackageName()
					+ MX_INTENT_MQTT_SERVICE_STOP);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(PUSH_CONNECT_SERVICE_ALARM);

			// Passing the app signature permission means only senders holding it can deliver these
			// broadcasts.
			registerReceiver(mReceiver, intentFilter,
					MXKit.getInstance().getAppSignaturePermission(), null);
			receiverRegistered = true;
			//1000 ms to do detect and correction
			removeCheck();
			// onStartCommand cancels this runnable through removeCheck, so the self-start only
			// happens if no start command arrives within one second of creation.
			handler.postDelayed(check = new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							PushConnectService.getService());
					intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					intent.putExtra(PUSH_START_ERROR_CORRECT, true);
					startService(intent);
				}
			}, 1000);
		}

	}

	/**
	 * Cancels the pending self-start from onCreate, if any, and clears the reference so a second
	 * call does nothing.
	 */
	private void removeCheck() {
		if (check != null) {
			handler.removeCallbacks(check);
			check = null;
		}
	}

	Runnable check;

	/**
	 * Built when the service object is constructed on the main thread; it only schedules the check
	 * runnable.
	 */
	private Handler handler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MXLog.log("mxmqttprocess",
				"[PC] [onStartCommand]pid is {}", Process.myPid());
		MXLog.log("mxmqttprocess",
				"[PC] [onStartCommand] intent == null ？" + (intent == null));
		MXLog.log("mxpush",
				"[PC] [onStartCommand]pid is {}", Process.myPid());
		MXLog.log("mxpush",
				"[PC] [onStartCommand] intent == null ？" + (intent == null));
		// Any start command makes the delayed self-start from onCreate unnecessary.
		removeCheck();
		// Returning START_NOT_STICKY here means the system will not restart the service after this
		// stop.
		if (!MXMQTTClient.isReadyToMqttConnect(PushConnectService.this)) {
			MXLog.log("mxmqttprocess",
					"[PC] [onStartCommand]isReadyToMqttConnect is false!");
			MXPreferenceEngine.getInstance(ContextProvider.getContext())
					.saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
			stopService();
			return Service.START_NOT_STICKY;
		}

		// Android passes a null intent when it restarts a START_STICKY service after its process
		// was killed.
		if (intent == null) {
			MXLog.log("mxmqttprocess",
					"[PC] [onStartCommand] intent == null, start PushToolService");
			if(!MXMQTTClient.getInstance().isConnected()){
				MXPreferenceEngine.getInstance(this).saveMqttConnectStatus(
						Constant.LastMqttStatus.BLANK);
			}
			PushToolService.startServiceToStartTask(this);
		} else if (intent.getBooleanExtra(MX_INTENT_MQTT_FORCE_CLOSE, false)) {
			MXLog.log("mxmqttprocess",
					"[PC] [onStartCommand] intent != null, stop mqtt ...");
			// Closes MQTT without stopping the service; only a failed close marks CLOSE_FAIL and
			// kills the process.
			MXMQTTClient.getInstance().clear(
					new MXMQTTClient.MqttCloseListener() {

						@Override
						public void onSuccess() {
							MXLog.log("mxmqttprocess",
									"[PushConnectService] stop Mqtt success");
							MXPreferenceEngine.getInstance(
									PushConnectService.this)
									.saveMqttConnectStatus(
											Constant.LastMqttStatus.BLANK);
						}

						@Override
						public void onFailure(Throwable error) {
							MXLog.log("mxmqttprocess",
									"[PushConnectService] stop Mqtt failure");
							MXPreferenceEngine.getInstance(
									PushConnectService.this)
									.saveMqttConnectStatus(
											Constant.LastMqttStatus.CLOSE_FAIL);
							killService(PushConnectService.this);
						}
					});
		} else if (!intent.getBooleanExtra(START_PUSH_SERVICE_TO_MQTT, false)) {
			MXLog.log("mxmqttprocess",
					"[PC] [onStartCommand] intent != null, is [not] only to start Mqtt ...");
			// The saved status is reset to BLANK only when the client is not connected, so a live
			// connection keeps its recorded status.
			if(!MXMQTTClient.getInstance().isConnected()){
				MXPreferenceEngine.getInstance(this).saveMqttConnectStatus(
						Constant.LastMqttStatus.BLANK);
			}
			PushToolService.startServiceToStartTask(this);
		} else {
			MXLog.log("mxmqttprocess",
					"[PC] [onStartCommand] intent != null, is only to start Mqtt ...");
			try {
				UserAccount account = (UserAccount) WBSysUtils
						.readObj("user");

				if (account != null) {
					clientId = String.valueOf(account.getPush_client_id());
					MXLog.log("mxmqttprocess",
							" [PushConnectionService] start connect Mqtt ...");
					connectClient(false);
				} else {
					MXLog.log("mxpush",
							"[PC] current user is null !");
				}
			} catch (MqttException e) {
				MXLog.log("mxmqttprocess",
						" [PushConnectionService] connectClient Exception is {}",
						e);
			}

			// The keeper service is started even if no account was stored or the connect threw.
			startService(MXPushKeeperService.getIntentStart(this));
		}
		// START_STICKY lets the system restart the service with a null intent, which the first
		// branch handles.
		return Service.START_STICKY;
	}

	/**
	 * isKeepOn is passed on to MXMQTTClient.connect; onStartCommand passes false and the
	 * reason-code-1 retry passes true.
	 */
	private synchronized void connectClient(boolean isKeepOn)
			throws MqttException {
		synchronized (lock) {

			boolean isNetWorkConnected = WBSysUtils
					.isNetworkConnected(PushConnectService.this);
			// Without a network, the status becomes CONNECT_FAIL and no connection is attempted.
			if (!isNetWorkConnected) {
				MXPreferenceEngine.getInstance(ContextProvider.getContext())
						.saveMqttConnectStatus(
								Constant.LastMqttStatus.CONNECT_FAIL);
				MXLog.log("mxpush",
						"[PC] [connectClient] network not connected return!");
				MXLog.log("mxmqttprocess",
						"[PC] [connectClient] network not connected return!");
				return;
			}
			MXMQTTClientConfig config = new MXMQTTClientConfig();
			config.setPushServerURI(getPushServerHost());
			config.setClientId(clientId);
			MXMQTTClient.getInstance()
					.setMqttStatusHandler(mqttStatusHandler);
			// If the client is already connecting or connected, automatic reconnect is turned off
			// before it is re-initialised with the new config.
			if (MXMQTTClient.getInstance().isConnecting()
					|| MXMQTTClient.getInstance().isConnected()) {
				MXLog.log("mxmqttprocess",
						"[PC] [connectClient] mqtt init and forbidden connect Auto!");
				MXMQTTClient.getInstance().setForbidAutomaticReconnect(true);
			}
			MXMQTTClient.getInstance().init(this, config);

			MXLog.log("mxpush",
					"[PC] [connectClient]");
			MXLog.log("mxmqttprocess", "[PC] [connectClient]");
			MXLog.log("mxmqttprocess",
					"[PC] [connectClient] clientId is " + clientId);
			 UserAccount account = (UserAccount) WBSysUtils.readObj("user");
			 UserToken userToken =
			 MXPreferenceEngine.getInstance(PushConnectService.this).getUserToken();
			 try {
			 String mqttPassword = userToken.getMqtt_password();
				 if(TextUtils.isEmpty(mqttPassword)){
					 MXLog.log("mxpush", "[PC][MXKit] [initClient]mqttPassword isEmpty and use default");
					 mqttPassword = "999999";
				 }
			 if (account != null) {
				 // Exactly one topic, the account's push channel id, is subscribed at QoS 0, and
				 // the error detector is given the same topics and client id.
				 String[] topics = { account.getPush_channel_id() };
				 int[] Qos = { MQTT_CONNECTION_SUBSCRIBE_LEVEL };
				 pushErrorDetector = new PushErrorDetector();
				 pushErrorDetector.setTopics(topics);
				 pushErrorDetector.setClientId(clientId);
				 MXMQTTClient.getInstance().connect(this,
						 mqttPassword, isKeepOn, topics, Qos);
			 }
			 } catch (Exception e) {
				 // Failures here are only logged; the saved MQTT status is not changed on this
				 // path.
				 MXLog.log("mxpush",
						 "[PC] [connectClient]exception!" + e.getMessage());
				 MXLog.log("mxmqttprocess",
						 "[PushConnectionService] connectionClient exception is {}",
						 e);
				 e.printStackTrace();
			 }
		}
	}



	/**
	 * get PushServerHost
	 * 
	 * @return pushHost
	 */
	private String getPushServerHost() {
		String pushHost;
		String pushServerUrl = MXPreferenceEngine.getInstance(PushConnectService.this)
				.getPushServerConfig();
		MXLog.log("mxpush",
				"[PC] [initClient]pushServerUrl is {}", pushServerUrl);
		// A saved server config wins, even an empty one, because only null falls back to the push
		// host in the kit configuration.
		if (pushServerUrl == null) {
			pushHost = MXKit.getInstance().getKitConfiguration().getPushHost();
		} else {
			pushHost = pushServerUrl;
		}
		MXLog.log("mxpush",
				"[PC] [initClient]PushHost is {}", pushHost);
		return pushHost;
	}

	/**
	 * only to detect is Push Server connect
	 */
	private void pingServerNotReconnect() {
		MXLog.log("mxpush",
				"[PC][pingServerNotReconnect]");
		// Only the ping result is logged; neither outcome triggers a reconnect.
		WBUserService userService = new WBUserService();
		userService.pingServer(new WBViewCallBack(this) {
			@Override
			public void success(Object result) {
				MXLog.log("mxpush",
						"[PC][pingServerNotReconnect][Ping  success]");
			}

			@Override
			public void failure(MXError error) {
				MXLog.log("mxpush",
						"[PC][pingServerNotReconnect][Ping  Fail]");
			}
		});
	}

	@Override
	public void onDestroy() {
		MXLog.log("mxpush", "[PC] [onDestroy]");
		synchronized (lock) {

			// Runs on every stop path, including after the stop broadcast has already closed the
			// client.
			MXMQTTClient.getInstance().clear(
					new MXMQTTClient.MqttCloseListener() {

						@Override
						public void onSuccess() {
							MXLog.log("mxpush",
									"[PC] [onDestroy] MXMQTTClient clear success");
						}

						@Override
						public void onFailure(Throwable error) {
							MXLog.log("mxpush",
									"[PC] [onDestroy] MXMQTTClient clear failure");
						}
					});
		}

		// the receiver is only registered when onCreate got through all checks
		if (receiverRegistered) {
			unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}

		if (mBinder != null) {
			mBinder = null;
		}
	}

	private void stopService() {
		MXLog.log("mxmqttprocess", "[PC] [stopService()]");
		//stop daemon
		MXPushKeeperService.cancelJobAlarmSub(this);
		// stopSelf only schedules destruction, so onDestroy may not run before killProcess ends
		// the process.
		stopSelf();
		//kill self
		if(!MXKit.getInstance().isPushDependentMode()){
			Process.killProcess(Process.myPid());
		}

	}

	public static void killService(Context context) {
		MXLog.log("mxpush", "[PC] [killService]");
		MXLog.log("mxmqttprocess", "[PC] [killService]");
		try {
			// Looks up the pid of the process running PushConnectService, which may be a different
			// process from the caller's.
			int pid = PushUtil.getPushServicePid(context,
					PushConnectService.class);
			// In push-dependent mode nothing is killed, and any exception from the lookup is only
			// printed.
			if(!MXKit.getInstance().isPushDependentMode()){
				Process.killProcess(pid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class MqttStatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			MXLog.log("mxpush",
					"[PC][handleMessage]msg.what is {}", msg.what);
			// 1001: connected
			if (msg.what == 1001) {
				MXLog.log("mxpush", "[PC] >>>[Connected]");
				MXLog.log("mxmqttprocess", "[PC] >>>[Connected]");
			// 1004: connect failed, reason code in msg.obj
			} else if (msg.what == 1004) {
				// msg.obj must hold an Integer for this cast to succeed.
				int reasonCode = (Integer) msg.obj;
				MXLog.log("mxpush",
						"[PC] [Connect Failed]reasonCode is{}", reasonCode);
				MXLog.log("mxmqttprocess",
						"[PC] [Connect Failed]reasonCode is {}", reasonCode);
				switch (reasonCode) {
				// CA failure: reconnect
				case 1:
					try {
						MXLog.log("mxmqttprocess",
								"[PC][onStartCommand]  connectClient [MqttStatusHandler] MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_CA");
						// Retries with isKeepOn true, on the main thread, while holding both the
						// instance monitor and lock.
						connectClient(true);
					} catch (Exception e) {
						MXLog.log("mxpush",
								"[PC] [handleMessage] REASON_CODE_CA");
						e.printStackTrace();
					}
					break;
				// kicked
				case 3:
					MXLog.log("mxpush", "[PC] [Kicked]");
					MXLog.log("mxmqttprocess", "[PC] [Kicked]");
					MXLog.i(LOG_TAG, "[PC][Kicked]");
					// if Connect fail to check
					pingServerNotReconnect();
					break;
				default:
					break;
				}
			// 1005: connection lost
			} else if(msg.what == 1005){
				// The detector's boolean result only decides whether the line below is logged.
				if(pushErrorDetector.onPushConnectLost(PushConnectService.this)){
					MXLog.log("mxpush", "[PC][MX_MQTT_STATUS_CONNECT_LOST] onPushConnectLost");
				}
			}
		}
	}

	/**
	 * All intents and running checks in this class go through this method, so the mode decides
	 * which service class they target.
	 */
	public static Class<?> getService(){
		if(MXKit.getInstance().isPushDependentMode()){
			return MainPushConnectService.class;
		}else{
			return PushConnectService.class;
		}
	}

}
