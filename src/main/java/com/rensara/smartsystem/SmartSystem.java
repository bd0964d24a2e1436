/*
 * Fetches a promo configuration, keeps it in SharedPreferences, and serves interstitial image
 * views, an app list, market links and tracking calls from one shared instance. init stores the
 * activity, sets up the float window and promo panel, then calls loadConfig. loadConfig starts two
 * threads: one parses the saved "smartlist" XML, and the other posts to the config URL and saves
 * and parses the reply, falling back to the saved copy. parseConfig replaces screenList, appList
 * and prefPairs, which createScreenView, cacheImages and cleanupCache then read. Because both
 * threads can run parseConfig, whichever finishes last sets the lists.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SmartSystem {

	// 实例
	private static SmartSystem instance;

	// 变量
	private Context activity;
	/**
	 * Left empty when external storage is not mounted. cacheImages then fills bitmapCache instead
	 * of files, and createScreenImage looks in that map.
	 */
	private String cacheDir;
	private String prefsName;
	private String packageName;
	private String version;
	private String market;
	private String language;
	private String country;

	// 存储内容
	private List<ItemData> screenList; // 插屏list
	/**
	 * Handed to PromoPanelManager after each parse and returned by getAppList.
	 */
	private List<ItemData> appList; // list数据
	/**
	 * Key/value pairs from the downloaded config, each written as its own preference by the
	 * network thread.
	 */
	private List<KeyValue> prefPairs; // 特殊内容参数
	/**
	 * Maps an item's image name to its Bitmap. It is only filled when cacheDir is empty and is
	 * never cleared.
	 */
	private Hashtable bitmapCache; // 缓存图片
	/**
	 * Timing written around the config post and read by the handler for the init report.
	 * timing.count is reported as the code.
	 */
	private Counter timing; // 计时器

	public SmartSystem() {
		this.activity = null;
		this.cacheDir = "";
		this.prefsName = "MbappSmartSystem";
		this.packageName = "";
		this.version = "";
		this.market = "";
		this.language = "";
		this.country = "";
		this.screenList = new ArrayList<ItemData>();
		this.appList = new ArrayList<ItemData>();
		this.prefPairs = new ArrayList<KeyValue>();
		this.bitmapCache = new Hashtable();
		this.timing = new Counter();
	}

	/**
	 * Created lazily on first call. synchronized keeps concurrent callers from getting two
	 * instances.
	 */
	public static synchronized SmartSystem getInstance() {
		if (instance == null)
			instance = new SmartSystem();
		return instance;
	}

	/**
	 * 初始化屏幕尺寸
	 * 
	 * @param activity
	 *            上下文
	 */
	private void initScreenSize(Activity activity) {
		// Runs only while both coordinates are still 0. With a 1080x1920 display and dpToPx giving
		// 150, X = (1080-150)/2 = 465 and Y = 1920/4 = 480.
		if (SmartSystemHelper.floatWindowX == 0
				&& SmartSystemHelper.floatWindowY == 0) {
			try {
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				SmartSystemHelper.floatWindowX = (dm.widthPixels - SmartSystemHelper
						.dpToPx(activity, 50.0F)) / 2;
				SmartSystemHelper.floatWindowY = dm.heightPixels / 4;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 获取Prefs
	 * 
	 * @param Context
	 *            context
	 * @return SharePreferences sp
	 */
	public SharedPreferences getPrefs(Context context) {
		// Every key lives in the one private file named by prefsName.
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Activity.MODE_PRIVATE);
		return sp;
	}

	/**
	 * 本地读取
	 * 
	 * @param Context
	 *            context
	 * @param String
	 *            key
	 * @return String value
	 */
	public String getPref(Context context, String key) {
		SharedPreferences sp = getPrefs(context);
		return sp.getString(key, "");
	}

	/**
	 * 初始化服务
	 * 
	 * @param Activity
	 *            activity
	 */
	public void init(Activity activity) {
		// Kept so the handler can still find a Context when it sends the init report.
		this.activity = activity;
		// 初始化插屏
		initScreenSize(activity);
		// 初始化悬浮窗
		FloatWindowManager.getInstance().attach(activity);
		// 初始化推荐面板
		PromoPanelManager.getInstance().init(activity);
		// 更新配置
		loadConfig(activity);
		SmartSystemHelper.scheduleAlarm(activity, 10);
	}

	/**
	 * 访问接口上报数据
	 * 
	 * @param Context
	 *            context
	 * @param ItemData
	 *            data
	 * @param String
	 *            type
	 */
	public void openScreenUrl(Context context, ItemData data, String type) {
		// Values are appended without URL encoding. App items on jump 4 also carry m=marketName.
		String url = data.getTjUrl() + "?type=" + type + "&id=" + data.getId()
				+ "&jump=" + data.getJumpType();
		if (data.getType().equalsIgnoreCase("app")) {
			if (Integer.parseInt(data.getJumpType(), 10) == 4) {
				url = url + "&m=" + data.getMarketName();
			}
		}

		url = url + "&p=" + packageName + "&v=" + version;
		url = url + "&hl=" + language + "&re=" + country;
		url = url + "&sdk=" + SmartSystemHelper.sdkVersion;

		// The WebView is never attached to a layout. It only loads the URL, with caching off, so
		// each show or click reaches the server.
		WebView webview = new WebView(context);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.clearCache(true);
		WebChromeClient wvcc = new WebChromeClient();
		webview.setWebChromeClient(wvcc);
		webview.loadUrl(url);
	}

	/**
	 * 本地存储
	 * 
	 * @param Context
	 *            context
	 * @param String
	 *            key
	 * @param String
	 *            value
	 */
	public void putPref(Context context, String key, String value) {
		SharedPreferences sp = getPrefs(context);
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 显示弹窗广告
	 * 
	 * @param Context
	 *            context
	 * @param boolean start
	 * @param AdListener
	 *            l
	 * @param AdListener
	 *            clk
	 * @param AdListener
	 *            cls
	 */
	public void showPopup(Context context, boolean start, AdListener l,
			AdListener clk, AdListener cls) {
		PopupHelper.show(context, start, l, clk, cls);
	}

	/**
	 * 悬浮窗监听
	 * 
	 * @param BadgeListener
	 *            l
	 */
	public void addCallback(BadgeListener l) {
		FloatWindowManager.getInstance().setCountListener(l);
	}

	/**
	 * 插屏广告下标
	 * 
	 * @param Context
	 *            context
	 * @return int index
	 */
	public int nextListIndex(Context context) {
		SharedPreferences sp = getPrefs(context);
		// Round-robin over screenList: a stored 5 with 3 items gives index 2 and stores 0. An
		// empty list divides by zero, so callers check the size first.
		int index = sp.getInt("list_index", 0) % screenList.size();
		sp.edit().putInt("list_index", (index + 1) % screenList.size())
				.commit();
		return index;
	}

	public List<ItemData> getAppList() {
		return appList;
	}

	/**
	 * 加载配置
	 * 
	 * @param Activity
	 *            activity
	 */
	public void loadConfig(Activity activity) {
		// Images go under a directory named by the md5 of the package name, so each host app keeps
		// separate files.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			cacheDir = Environment.getExternalStorageDirectory() + "/MBSTGO/"
					+ SmartSystemHelper.md5(SmartSystemHelper.getAppPackageName(activity))
					+ "/";
		} else {
			cacheDir = "";
		}
		final SharedPreferences prefs = getPrefs(activity);
		packageName = SmartSystemHelper.getAppPackageName(activity);
		version = SmartSystemHelper.getVersionCode(activity);
		market = SmartSystemHelper.getUmengChannel(activity);
		language = SmartSystemHelper.getLanguage(activity);
		country = SmartSystemHelper.getCountry(activity);

		// Shows the previously saved config right away, without waiting for the network thread
		// below.
		new Thread() {
			public void run() {
				try {
					String data = prefs.getString("smartlist", "");
					if (!data.equals("")) {
						parseConfig(activity, data);
						PromoPanelManager.getInstance()
								.setItems(activity, appList);
						cacheImages();
						cleanupCache();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();

		// 广告内容
		new Thread() {
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("p", packageName);
					map.put("v", version);
					map.put("m", market);
					map.put("hl", language);
					map.put("re", country);
					// startTime and lastTime bracket only the postForm call, so the reported time
					// is that request's duration.
					timing.reset();
					timing.startTime = System.currentTimeMillis();
					String result = SmartSystemHelper.postForm(SmartSystemHelper.configUrl, map, timing);
					timing.lastTime = System.currentTimeMillis();

					if (!result.equals("")) {
						// A changed config restarts the interstitial rotation at index 0.
						if (!result.equals(prefs.getString("smartlist", ""))) {
							prefs.edit().putInt("list_index", 0).commit();
						}
						prefs.edit().putString("smartlist", result).commit();
						parseConfig(activity, result);
						for (int i = 0; i < prefPairs.size(); i++) {
							String key = prefPairs.get(i).getKey();
							String value = prefPairs.get(i).getValue();
							// Empty keys are skipped, so a pair with no name is never stored.
							if (!key.equals("")) {
								prefs.edit().putString(key, value).commit();
							}
						}
						PromoPanelManager.getInstance()
								.setItems(activity, appList);
						cacheImages();
						cleanupCache();
					} else {
						// If the request returns nothing, the saved copy is parsed again.
						String data = prefs.getString("smartlist", "");
						if (!data.equals("")) {
							parseConfig(activity, data);
							PromoPanelManager.getInstance()
									.setItems(activity, appList);
							cacheImages();
							cleanupCache();
						}
					}
					// Sent after both the success and fallback paths, but not if an exception was
					// thrown. The message is handled on the Looper that the handler was built
					// with.
					handler.sendEmptyMessage(1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 解析数据
	 * 
	 * @param Context
	 *            context
	 * @param String
	 *            xml
	 */
	public void parseConfig(Context context, String xml) {
		if (!xml.equals("")) {
			SAXParserFactory spf;
			SAXParser sp;
			StringReader reader = new StringReader(xml);
			InputSource source = new InputSource(reader);
			try {
				// All three lists are replaced only after a full successful parse. An exception
				// leaves the previous lists in place.
				ConfigParser parser = new ConfigParser(context);
				spf = SAXParserFactory.newInstance();
				sp = spf.newSAXParser();
				sp.parse(source, parser);
				screenList = parser.getScreenList();
				appList = parser.getAppList();
				prefPairs = parser.getPrefPairs();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 添加插屏
	 * 
	 * @param Context
	 *            context
	 * @return ImageView
	 */
	public ImageView createScreenView(final Context context) {
		// Returning early also keeps nextListIndex from taking a modulo by zero.
		if (screenList.size() <= 0)
			return null;
		int index = nextListIndex(context);
		ImageView view = createScreenImage(context, index);
		if (view != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			view.setLayoutParams(params);
			view.setBackgroundDrawable(DrawableLoader.loadNinePatchDrawable(context,
					"mbappss_screen_frame.9.png"));
			final ItemData data = screenList.get(index);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SmartSystemHelper.openPromo(context, data);
					openScreenUrl(context, data, "clickscreen");
				}
			});
			// A show is reported each time a view is built, and a click each time it is tapped.
			openScreenUrl(context, data, "showscreen");
		}

		return view;
	}

	/**
	 * 设置广告图片
	 * 
	 * @param Context
	 *            context
	 * @param int index
	 * @return ImageView
	 */
	private ImageView createScreenImage(Context context, int index) {
		// The file cache is checked first, then the in-memory map. If neither has the image, the
		// method returns null.
		String path = cacheDir + screenList.get(index).getImageName();
		Bitmap bitmap = null;
		File f = new File(path);
		if (f.exists()) {
			bitmap = BitmapFactory.decodeFile(path);
		} else if (bitmapCache.containsKey(screenList.get(index).getImageName())) {
			bitmap = (Bitmap) bitmapCache.get(screenList.get(index)
					.getImageName());
		}
		ImageView iv = null;
		if (bitmap != null) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			iv = new ImageView(context);
			try {
				int width = SmartSystemHelper.dpToPx(context, 50.0F);
				float size = 0f;
				// Scales so the bitmap spans the shorter screen side minus 50dp. Portrait
				// 1080x1920 with 150px gives 930, and a 620px-wide image scales by 1.5.
				if (dm.widthPixels > dm.heightPixels) {
					size = dm.heightPixels - width;
				} else {
					size = dm.widthPixels - width;
				}
				float scaleWidth = 0f;
				if (dm.widthPixels > dm.heightPixels) {
					scaleWidth = size / bitmap.getHeight();
				} else {
					scaleWidth = size / bitmap.getWidth();
				}
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleWidth);
				Bitmap zoomBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// Only bitmaps decoded from a file are recycled. Ones held in bitmapCache are
				// reused by later calls.
				if (!bitmapCache.containsValue(bitmap)) {
					bitmap.recycle();
				}
				System.gc();
				iv.setImageBitmap(zoomBitmap);
			} catch (Exception ex) {
				ex.printStackTrace();
				iv = null;
			}
		} else {
			iv = null;
		}
		return iv;
	}

	/**
	 * 缓存图片
	 * 
	 */
	public void cacheImages() {
		if (!cacheDir.equals("")) {
			try {
				File cache = new File(cacheDir);
				if (!cache.exists()) {
					cache.mkdirs();
				}
				for (int i = 0; i < screenList.size(); i++) {
					File f = new File(cacheDir
							+ screenList.get(i).getImageName());
					// Missing or empty files are downloaded again and always saved as JPEG at
					// quality 85. An exception stops the loop, so the remaining items are not
					// cached on that pass.
					if (!f.exists() || f.length() <= 0) {
						URL url = new URL(screenList.get(i).getPicUrl());
						InputStream is = url.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						if (bitmap != null) {
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(f));
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
							bos.flush();
							bos.close();
							bitmap.recycle();
							System.gc();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				for (int i = 0; i < screenList.size(); i++) {
					// Memory mode downloads each image name once and keeps the bitmap for the life
					// of the instance.
					if (!bitmapCache.containsKey(screenList.get(i)
							.getImageName())) {
						URL url = new URL(screenList.get(i).getPicUrl());
						InputStream is = url.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						if (bitmap != null) {
							bitmapCache.put(screenList.get(i).getImageName(),
									bitmap);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 打开市场
	 * 
	 * @param Context
	 *            context
	 * @param String
	 *            pkg
	 */
	public void openMarket(Context context, String pkg) {
		// The package name is substituted for the dafei token in the market URL template.
		String url = SmartSystemHelper.marketUrl.replace("dafei", pkg);
		Intent it = new Intent();
		it.setAction("android.intent.action.VIEW");
		it.setData(Uri.parse(url));
		Intent launcher = context.getPackageManager()
				.getLaunchIntentForPackage(SmartSystemHelper.marketPackage);
		// The intent is pinned to the market app only when that app can be launched; otherwise any
		// VIEW handler may take it.
		if (launcher != null) {
			it.setPackage(SmartSystemHelper.marketPackage);
		}
		List<ResolveInfo> activities = context.getPackageManager()
				.queryIntentActivities(it, 0);
		// Nothing starts when no activity resolves, so a missing market fails silently.
		if (activities.size() > 0) {
			context.startActivity(it);
		}
	}

	/**
	 * 清除缓存
	 * 
	 */
	public void cleanupCache() {
		// Builds a set of current image names, then deletes every file in cacheDir that is not in
		// it.
		Hashtable htn = new Hashtable();
		for (int i = 0; i < screenList.size(); i++) {
			htn.put(screenList.get(i).getImageName(), 1);
		}
		File cache = new File(cacheDir);
		if (cache.exists()) {
			File[] files = cache.listFiles();
			for (File f : files) {
				if (f.isFile() && !htn.containsKey(f.getName())) {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * 打开应用墙
	 * 
	 * @param Context
	 *            context
	 */
	public void openAppGrid(Context context) {
		Intent it = new Intent();
		it.setClass(context, AppGridView.class);
		context.startActivity(it);
	}

	public void release() {
		FloatWindowManager.getInstance().clearListener();
	}

	public void startService(Context context) {
		FloatWindowManager.getInstance().launchService(context);
	}

	/**
	 * 执行任务
	 */
	private Handler handler = new Handler() {
		// Message 1 reports init as code plus elapsed milliseconds: start 1000 and last 1350 give
		// "&code=N&time=350". A clock that went backwards reports 0.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Context ctx = activity;
				if (ctx != null) {
					String para = "&code=" + timing.count + "&time=";
					if (timing.lastTime >= timing.startTime) {
						para = para
								+ (timing.lastTime - timing.startTime);
					} else {
						para = para + "0";
					}
					SmartSystemHelper.reportClick(ctx, "initsdk" + para);
				}
				break;
			}
		}
	};
}
