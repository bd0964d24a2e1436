/*
 * Shows the screen ad from SmartSystem in a title-less dialog with a close button, or calls l with
 * null at once when there is no ad view.
 */
package com.rensara.smartsystem;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 弹窗广告：插屏图片放在对话框中显示
 */
class PopupHelper {

	/**
	 * @param l 关闭时回调，没有广告时立即回调
	 * @param clk 点击广告时回调
	 * @param cls 按返回键取消时回调，可为 null
	 */
	static void show(Context context, boolean start, final AdListener l,
			final AdListener clk, final AdListener cls) {
		ImageView screenView = SmartSystem.getInstance().createScreenView(context);
		if (screenView == null) {
			l.onAdClosed(null);
			return;
		}
		final Dialog dialog = new Dialog(context);
		// 只回调一次：点击或取消之后不再回调关闭
		final boolean[] handled = { false };
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout layout = new FrameLayout(context);
		layout.addView(screenView);
		ImageView closeView = Screenview.createCloseButton(context);
		closeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		layout.addView(closeView);
		// 抬起时先执行广告自身的点击（打开推广），再关闭弹窗并回调
		screenView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Other touch events fall through to the view's own handling. Returning true on
				// the up event keeps the view from firing a second click after performClick.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// Set before dismiss, so the dismiss listener skips l and only clk is called.
				handled[0] = true;
				view.performClick();
				dialog.dismiss();
				clk.onAdClosed(dialog);
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				// The dismissal that follows a cancel finds the flag set, so a back press calls
				// only cls, and calls nothing when cls is null.
				handled[0] = true;
				if (cls != null) {
					cls.onAdClosed(dialog);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (!handled[0]) {
					handled[0] = true;
					l.onAdClosed(dialog);
				}
			}
		});
		dialog.setContentView(layout);
		dialog.show();
	}
}
