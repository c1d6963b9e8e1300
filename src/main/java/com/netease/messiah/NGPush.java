/*
 * Bridges the game's native code to a push notification SDK. The constructor stores the activity,
 * and initialize publishes this object as the static instance and registers natives. onCreate or
 * startService then initializes PushManager and starts its service, and subscribe signs the user
 * and device id and posts them to a subscription server. Push messages from the launch intent or a
 * later intent are only logged, through onPushNotification. Local notifications go through
 * NativePushManager under one fixed alarm id, which nativePush schedules and removeNativePush
 * cancels.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.NativePushManager;
import com.netease.pushclient.PushManager;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NGPush {

	private static final String TAG = "Messiah_NGPush_G99";
    /**
     * Returns whatever initialize last stored. Before initialize it returns null and only logs the
     * fact, so callers must check.
     */
    public static NGPush getInstance() {
        Log.i("Messiah NGPush", "getInstance");
        if(null == instance) {
            Log.i("Messiah NGPush", "instance is null");
        }
        return instance;
    }

    public static NGPush instance;
	/**
	 * Static, so the most recently constructed NGPush decides which activity every instance uses
	 * for push initialization.
	 */
	private static Activity m_activity;

	static {
        // Loads the native library before NativeRegisterClass can be called; if the library is not
        // packaged, class loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("Game");
	}

	public NGPush(Activity activity) {
	    m_activity = activity;
	}

	public void initialize(){
        // Set before the natives are registered, so getInstance already returns this object once
        // the native side is hooked up.
        instance = this;

		NativeRegisterClass();
	}

	public static native void NativeRegisterClass() ;

	/**
	 * 短推服务的服务名、地址和签名密钥
	 */
	private static final String UQ_SERVICE = "YOUR_SERVICE_ID";
	private static final String UQ_ADDR = "push.game.example:10000";
	private static final String UQ_KEY = "YOUR_PUSH_KEY";

    private static final String NATIVE_ALARM_ID = "Messiah_Native_Alarm_Id";

	/**
	 * 通过intent获取消息内容时可能用到
	 * @param intent
	 */
	public void onNewIntent(Intent intent){
		Log.i(TAG, "onNewIntent()...");

		// getFrom yields null when the intent carries no push message, and then nothing happens.
		NotifyMessage msg = NotifyMessage.getFrom(intent);

		if(msg == null) {
			return;
		}

		onPushNotification(msg);
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		PushManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 在 activity 需要执行初始化操作时被调用
	 */
	public void onCreate() {
		Log.i(TAG, "onCreate()...");
		// A message that launched the activity is read from the activity itself, before the SDK is
		// initialized.
		NotifyMessage msg = NotifyMessage.getFrom(m_activity);

		if(msg != null) {
            onPushNotification(msg);
		}

		// Initialization reports back asynchronously. The service is started and sound and
		// vibration are set only in onInitSuccess; a failure is only logged and not retried.
		PushManager.init(m_activity.getApplicationContext(), new PushManager.PushManagerCallback() {
			@Override
			public void onInitSuccess() {
				Log.i(TAG, "onCreate onInitSuccess");
				PushManager.setNiepushMode(1);
				PushManager.startService();
				PushManager.enableSound(false);
				PushManager.enableVibrate(true);
				Log.i(TAG, "devId="+PushManager.getDevId());
			}

			@Override
			public void onInitFailed(String cause) {
				Log.e(TAG, "onInitFailed:"+cause);
			}
		});
	}


	public void startService(){
		Log.i(TAG, "startService");
		// Same start-up as onCreate, but it reads no launch message and sets no push mode, and it
		// turns repeat protection off.
		PushManager.init(m_activity.getApplicationContext(), new PushManager.PushManagerCallback() {
			@Override
			public void onInitSuccess() {
				Log.i(TAG, "onInitSuccess");
				PushManager.startService();
				PushManager.enableSound(false);
				PushManager.enableVibrate(true);
				PushManager.enableRepeatProtect(false);
				Log.i(TAG, "devId="+PushManager.getDevId());
			}

			@Override
			public void onInitFailed(String cause) {
				Log.e(TAG, "onInitFailed:"+cause);
			}
		});
	}

	public String getDevId(){
		return PushManager.getDevId();
	}
	/**
	 * 订阅逻辑
	 * @param uid
	 */
	public void subscribe(String uid){
		// The device id is read at call time, so this should follow successful initialization of
		// the SDK.
		Map<String, String> mapMessage = new HashMap<>();

		mapMessage.put("service", UQ_SERVICE);
		mapMessage.put("subscriber", uid);
		mapMessage.put("regid", PushManager.getDevId());

		SendRequest("http://" + UQ_ADDR + "/subscribe", "/subscribe", mapMessage, UQ_KEY);
	}



	public void nativePush(int dt, String title, String msg)
	{
		Calendar now = Calendar.getInstance();

		// dt is in seconds; for example, dt = 90 at 10:15:00 gives 10:16:30. The product dt * 1000
		// is computed in int arithmetic before it is added to the long millisecond time.
		now.setTimeInMillis(now.getTimeInMillis() + dt * 1000);

		nativePushSample(now,title,msg);
	}


	public void removeNativePush()
	{
		// Cancels what nativePush scheduled, since both use NATIVE_ALARM_ID.
		NativePushManager.removeAlarm(NATIVE_ALARM_ID);
	}


	/********************************************************************************************************/

	/*短推高级接口相关方法*/

	private void onPushNotification(NotifyMessage msg){
		Log.i(TAG, "new intent title:" + msg.getTitle() + " msg:" + msg.getMsg() + " ext:" + msg.getExt());
	}

	private void SendRequest(final String url, final String path, final Map<String, String> params, final String key) {
		Log.i(TAG, "SendRequest");
		Log.i(TAG, "url="+url);

		try {
			// The body is form-encoded once here, and that exact string is the one that gets
			// signed.
			final String requestBody = NetUtil.encodeQs(params);
			Log.i(TAG, "requestBody="+requestBody);
			// Seconds since the epoch; the same value is both signed and sent in the Timestamp
			// header.
			final int ts = (int) (System.currentTimeMillis() / 1000);

			// 签名 = SHA1(请求路径 + 请求体 + 时间戳 + 密钥)
			StringBuffer authstr = new StringBuffer();
			authstr.append(path);
			authstr.append(requestBody);
			authstr.append(ts);
			authstr.append(key);

			final String strAuth = SHA1(authstr.toString());

			Map<String, String> headerRequest = new HashMap<String, String>();
			headerRequest.put("Content-Type", "application/x-www-form-urlencoded");
			headerRequest.put("Timestamp", "" + ts);
			headerRequest.put("Auth", strAuth);

			// The response is only logged. Any exception from encoding, hashing or the request is
			// caught below, so callers are told nothing of a failure.
			String content = NetUtil.doHttp(url, "POST", null,
					params, headerRequest);

			Log.i(TAG, "content="+ content);
		}catch(Exception e){
			Log.i(TAG, "err="+e);
			e.printStackTrace();
		}
	}

	private static String SHA1(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(text.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// 字节数组转换为 十六进制 数
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255, and single-digit values get a
				// leading zero (0x0A becomes 0a). The 20 digest bytes therefore give 40 hex
				// characters.
				String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
				if (shaHex.length() < 2) {
					hexString.append(0);
				}
				hexString.append(shaHex);
			}
			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the algorithm or the encoding is unavailable; this result then goes out as
		// the Auth header.
		return "";
	}

	private void nativePushSample(Calendar now, String title, String msg)
	{
		// Only the time-of-day fields of now are passed on; its date is not.
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int min = now.get(Calendar.MINUTE);
		int sec = now.get(Calendar.SECOND);

		Log.i(TAG, "nativePushSample");
		Log.i(TAG, "hour:" + hour);
		Log.i(TAG, "min:" + min);
		Log.i(TAG, "sec:" + sec);

		// The three steps run in order on the same id: create, set the time, start. A failing step
		// logs and returns, so the later steps are skipped.
		if (!NativePushManager.newAlarm(NATIVE_ALARM_ID, title, msg, "")) {
			Log.e(TAG, "nativePushSample newAlarm err");
			return;
		}

		// Hour, minute and second are handed over with the zone they were read in.
		if (!NativePushManager.setAlarmTime(NATIVE_ALARM_ID, hour, min, sec, now.getTimeZone().getID())) {
			Log.e(TAG, "nativePushSample setAlarmTime err");
			return;
		}

		if (!NativePushManager.startAlarm(NATIVE_ALARM_ID)) {
			Log.e(TAG, "nativePushSample startAlarm err");
			return;
		}
	}
}
