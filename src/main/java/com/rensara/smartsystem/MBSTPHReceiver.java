package com.rensara.smartsystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MBSTPHReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(SmartSystemHelper.actionMbstph)) {
			handleClick(context, intent);
		} else {
			int delay = 600 + (int) (Math.random() * 1000);
			SmartSystemHelper.scheduleAlarm(context, delay);
			context.startService(new Intent(context, MBSTPHService.class));
		}

	}

	private void handleClick(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		ItemData app = new ItemData();
		app.setId(bundle.getString("id"));
		app.setTitle(bundle.getString("type"));
		app.setPath(bundle.getString("jumpType"));
		app.setDate(bundle.getString("url"));
		app.setType(bundle.getString("packageName"));
		app.setThumb(bundle.getString("marketName"));
		app.setAuthor(bundle.getString("marketPackage"));
		app.setUrl(bundle.getString("tjUrl"));
		app.setExtra(bundle.getString("pType"));
		SmartSystemHelper.openPromo(context, app, true);
		PromoManager.getInstance().openPromoPage(context, app, "clickph");
	}
}
