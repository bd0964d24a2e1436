/*
 * Service that runs PromoManager's init on every start request; it allows no binding and asks not
 * to be restarted if killed.
 */
package com.rensara.smartsystem;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 通知服务：由 MBSTPHReceiver 启动，加载推送列表并按时显示通知
 */
public class MBSTPHService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PromoManager.getInstance().init(this);
		return START_NOT_STICKY;
	}
}
