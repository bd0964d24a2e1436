package com.rensara.smartsystem;

import android.app.Dialog;

/**
 * 广告弹窗回调
 */
public interface AdListener {

	/**
	 * @param dialog 弹窗，没有广告时为 null
	 */
	void onAdClosed(Dialog dialog);
}
