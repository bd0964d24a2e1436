/*
 * Handles two kinds of broadcast. The actionMbstph action carries a promo item in its extras,
 * which is rebuilt into an ItemData and opened through SmartSystemHelper and PromoManager. Any
 * other action schedules the next alarm with a randomized delay and starts MBSTPHService.
 */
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
			// Math.random() returns a value in [0, 1), so the delay falls between 600 and 1599; a
			// draw of 0.25 gives 600 + 250 = 850.
			int delay = 600 + (int) (Math.random() * 1000);
			SmartSystemHelper.scheduleAlarm(context, delay);
			context.startService(new Intent(context, MBSTPHService.class));
		}

	}

	private void handleClick(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		ItemData app = new ItemData();
		app.setId(bundle.getString("id"));
		app.setType(bundle.getString("type"));
		app.setJumpType(bundle.getString("jumpType"));
		app.setUrl(bundle.getString("url"));
		app.setPackageName(bundle.getString("packageName"));
		app.setMarketName(bundle.getString("marketName"));
		app.setMarketPackage(bundle.getString("marketPackage"));
		app.setTjUrl(bundle.getString("tjUrl"));
		// The pType extra is stored in the item's extra field, separate from the type extra read
		// above.
		app.setExtra(bundle.getString("pType"));
		SmartSystemHelper.openPromo(context, app, true);
		PromoManager.getInstance().openPromoPage(context, app, "clickph");
	}
}
