/*
 * In-app browser activity that opens the "url" extra in a WebView, with a spinning loading icon on
 * top and a four-button bar below for back, forward, reload and close. The WebViewClient handles
 * every navigation itself: it sends marked links to outside apps, loads the rest in place, and
 * hides the spinner when a page finishes. updateNavIcons swaps the back and forward icons between
 * enabled and disabled images after each finished page and each history step. density must be read
 * before initLayout, because every size goes through toPx.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

public class Webview extends Activity {
	private WebView webView;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView closeButton;
	private ImageView loadingView;
	private Animation rotateAnimation;

	private final int barColor = 0xfff4f6f3;
	private final int normalColor = 0xfff7fcf8;
	private final int pressedColor = 0xff228fd0;

	/**
	 * Display density, read in onCreate. It is zero until then, so any toPx call made earlier
	 * returns 0 for every size.
	 */
	private float density;

	// nav button
	private ImageView createNavButton(String iconName, int rightMargin) {
		ImageView image = new ImageView(this);
		// Weight 1 on each button splits the bar width equally. The 1 dp right margins let the bar
		// color show through as dividers.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.0f);
		params.rightMargin = toPx(rightMargin);
		image.setLayoutParams(params);
		// Being clickable makes the view's own touch handling accept ACTION_DOWN. As a result,
		// ACTION_UP still reaches the touch listeners even though they return false.
		image.setClickable(true);
		image.setScaleType(ScaleType.CENTER);
		int imgSize = toPx(25);
		image.setImageDrawable(DrawableLoader
				.loadScaledDrawable(this, iconName, imgSize, imgSize));
		image.setBackgroundColor(normalColor);
		return image;
	}

	// layout.
	@SuppressWarnings("deprecation")
	private void initLayout() {
		// Must run before the setContentView call later in this method, since window features
		// cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras, and the "url" extra is the first page loaded.
		String url = bundle.getString("url");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		FrameLayout frameLayout = new FrameLayout(this);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 2.0f);
		frameLayout.setLayoutParams(frameParams);

		webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		frameLayout.addView(webView);

		// 1, loading
		loadingView = new ImageView(this);
		loadingView.setImageDrawable(DrawableLoader.loadDrawable(this,
				"mbappss_page_loading.png"));
		FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
				toPx(50), toPx(50));
		loadingParams.gravity = Gravity.CENTER;
		loadingView.setLayoutParams(loadingParams);
		frameLayout.addView(loadingView);
		root.addView(frameLayout);

		// 2, toolbar
		LinearLayout navigateBar = new LinearLayout(this);
		LinearLayout.LayoutParams navigateParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, toPx(65), 1.0f);
		navigateBar.setLayoutParams(navigateParams);
		// The 1 dp top padding lets the bar color show as a line above the buttons.
		navigateBar.setPadding(0, toPx(1), 0, 0);
		navigateBar.setBackgroundColor(barColor);
		// back
		backButton = createNavButton("mbappss_page_back_none.png", 1);
		navigateBar.addView(backButton);
		// forward
		forwardButton = createNavButton("mbappss_page_forward_none.png", 1);
		navigateBar.addView(forwardButton);
		// refresh
		refreshButton = createNavButton("mbappss_page_refresh.png", 1);
		navigateBar.addView(refreshButton);
		// close
		closeButton = createNavButton("mbappss_page_close.png", 0);
		navigateBar.addView(closeButton);
		root.addView(navigateBar);
		setContentView(root);

		WebSettings webSettings = webView.getSettings();
		// JavaScript and script-opened windows are enabled before loadUrl, so the first page
		// already runs with them.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.loadUrl(url);

		// rotate loading
		rotateAnimation = new RotateAnimation(0.0F, 359.0F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500L);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		if (rotateAnimation != null) {
			loadingView.startAnimation(rotateAnimation);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished load hides and stops the spinner, including loads started from the
				// toolbar.
				loadingView.setVisibility(View.INVISIBLE);
				loadingView.clearAnimation();
				updateNavIcons();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a plain substring test, so the marker matches anywhere in the URL. A
				// jump=2 link goes to whatever app the system picks for a VIEW intent.
				if (url.contains("mbapp_jump=2")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					startActivity(intent);
				} else if (url.contains("mbapp_jump=3")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					// The built-in browser component is tried first. If that activity cannot be
					// resolved, the component is cleared so the system chooses any handler for the
					// URL.
					intent.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
					if (getPackageManager().resolveActivity(intent, 0) == null) {
						intent.setComponent(null);
					}
					startActivity(intent);
				} else {
					// Returning true below stops the WebView from loading on its own. Ordinary
					// links are therefore loaded here explicitly, with the spinner restarted.
					view.loadUrl(url);
					if (rotateAnimation != null) {
						loadingView.startAnimation(rotateAnimation);
						loadingView.setVisibility(View.VISIBLE);
					}
				}
				return true;
			}
		});

		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While there is no back history, touches do nothing; the pressed color and the
				// step back only happen when canGoBack is true.
				if (webView.canGoBack()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						backButton.setBackgroundColor(pressedColor);
						break;

					case MotionEvent.ACTION_UP:
						backButton.setBackgroundColor(normalColor);
						if (rotateAnimation != null) {
							loadingView.startAnimation(rotateAnimation);
							loadingView.setVisibility(View.VISIBLE);
						}
						webView.goBack();
						// onPageFinished calls updateNavIcons again once the restored page has
						// loaded.
						updateNavIcons();
						break;
					}
				}
				return false;
			}
		});
		
		forwardButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (webView.canGoForward()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						forwardButton.setBackgroundColor(pressedColor);
						break;

					case MotionEvent.ACTION_UP:
						forwardButton.setBackgroundColor(normalColor);
						if (rotateAnimation != null) {
							loadingView.startAnimation(rotateAnimation);
							loadingView.setVisibility(View.VISIBLE);
						}
						webView.goForward();
						updateNavIcons();
						break;
					}
				}
				return false;
			}
		});
		
		refreshButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					refreshButton.setBackgroundColor(pressedColor);
					break;

				case MotionEvent.ACTION_UP:
					refreshButton.setBackgroundColor(normalColor);
					if (rotateAnimation != null) {
						loadingView.startAnimation(rotateAnimation);
						loadingView.setVisibility(View.VISIBLE);
					}
					// Reloading keeps the same history, so the nav icons are left for
					// onPageFinished to refresh.
					webView.reload();
					break;
				}
				return false;
			}
		});
		
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					closeButton.setBackgroundColor(pressedColor);
					break;

				case MotionEvent.ACTION_UP:
					closeButton.setBackgroundColor(normalColor);
					// Releasing the finger on this button closes the activity, after the pressed
					// color is reset.
					finish();
					break;
				}
				return false;
			}
		});
	}

	private void updateNavIcons() {

		// Icons are rescaled to 25 dp on each call, the same size createNavButton uses.
		int btnSize = toPx(25);
		
		if (!webView.canGoBack()) {
			backButton.setImageDrawable(DrawableLoader.loadScaledDrawable(this,
					"mbappss_page_back_none.png", btnSize, btnSize));
		} else {
			backButton.setImageDrawable(DrawableLoader
					.loadScaledDrawable(this, "mbappss_page_back_ok.png", btnSize, btnSize));
		}

		if (webView.canGoForward()) {
			forwardButton.setImageDrawable(DrawableLoader.loadScaledDrawable(this,
					"mbappss_page_forward_ok.png",btnSize,btnSize));
		} else {
			forwardButton.setImageDrawable(DrawableLoader.loadScaledDrawable(this,
					"mbappss_page_forward_none.png",btnSize, btnSize));
		}

	}

	public int toPx(int dip) {
		// Adding 0.5 before truncation rounds to the nearest pixel. For example, 25 dp at density
		// 1.5 gives 37.5 + 0.5 = 38 px, and at density 2.0 gives 50.5, truncated to 50.
		return (int) (dip * density + 0.5f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initLayout because every size there is computed through toPx.
		density = getResources().getDisplayMetrics().density;
		initLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key first steps back through page history and closes the activity only
		// when none is left. Returning true stops the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
