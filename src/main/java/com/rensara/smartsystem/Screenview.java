/*
 * Full-screen activity that shows the image view built by SmartSystem.createScreenView over a
 * partly transparent dark backdrop. A close button in the top-right corner finishes the activity.
 * createCloseButton is static and package-visible, so it can be called without an instance.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Screenview extends Activity {
	// init close button.
	static ImageView createCloseButton(Context context) {
		ImageView closeImage = new ImageView(context);
		// The button is 35 dp square, but the 10-unit right and top margins below are raw pixels
		// that are not passed through dpToPx.
		int length = SmartSystemHelper.dpToPx(context, 35);
		Drawable drawable = DrawableLoader.loadDrawable(context, "mbappss_close.png");
		closeImage.setImageDrawable(drawable);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(length,
				length);
		params.gravity = Gravity.RIGHT;
		params.rightMargin = 10;
		params.topMargin = 10;
		closeImage.setLayoutParams(params);
		return closeImage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout contentView = new FrameLayout(this);
		contentView.setBackgroundColor(Color.argb(192, 51, 51, 51));
		ImageView screenView = SmartSystem.getInstance().createScreenView(this);
		// When no screen view is available, finish() is called, but the rest of onCreate still
		// runs. The close button and content view are set before the activity closes.
		if (screenView != null)
			contentView.addView(screenView);
		else
			finish();
		ImageView closeView = createCloseButton(this);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Screenview.this.finish();
			}

		});
		contentView.addView(closeView);
		setContentView(contentView);
	}
}
