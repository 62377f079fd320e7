package com.zalvedex.callername.sms.textreader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while detection is switched on: its SmsHelper listens for calls and SMS from the service's
 * creation until its destruction.
 */
public class CallDetectService extends Service {
	private SmsHelper smsHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		smsHelper = new SmsHelper(this);
		smsHelper.start();
	}

	@Override
	public void onDestroy() {
		smsHelper.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
