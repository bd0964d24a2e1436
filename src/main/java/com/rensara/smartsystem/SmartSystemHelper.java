/*
 * Static helpers and shared settings for the promo system. They cover dp conversion, app and
 * locale lookups, MD5 hex, form POSTs, an alarm that broadcasts to MBSTPHReceiver, and opening a
 * promo item by its jump type. They also track which items have been clicked: loadClickIds
 * rebuilds clickIdMap from SharedPreferences against a dictionary of current ids and sets
 * pendingCount. saveClickId then updates the map, lowers the count and writes the list back.
 * Statistics hits go through loadStatUrl, which fills the cached app info on first use and loads
 * the URL in an unattached WebView.
 */
package com.rensara.smartsystem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SmartSystemHelper {
	/** 点击上传Url */
	public static String clickBaseUrl = "";
	/** 配置接口Url */
	public static String configUrl = "http://www.server.example/smartlist.php";
	/** 通知列表接口Url */
	public static String plistUrl = "http://api.promo.example/mbstph.php";
	/**
	 * Filled together by initCachedInfo. An empty package name marks them as not yet loaded.
	 */
	private static String cachedPackageName = "";
	private static String cachedVersion = "";
	private static String cachedChannel = "";
	private static String cachedLanguage = "";
	private static String cachedCountry = "";
	/** 点击ID列表 */
	private static Map<Integer, String> clickIdMap = new HashMap<Integer, String>();
	/** 未打开的推广项数量 */
	private static int pendingCount = 0;
	/** 默认的分类 */
	public static String defaultCategory = "Top Free";
	public static String actionMbstph = "com.rensara.smartsystem.intent.MBSTPH";
	public static String actionHboot = "com.rensara.smartsystem.intent.HBOOT";
	/** 精灵图文件 */
	public static String spriteFileName = "spritepic";
	/**
	 * When empty, no sprite is downloaded in PromoPanelManager.downloadImages.
	 */
	public static String spriteUrl = "";
	public static String sourceId = "101";
	public static String enabledFlag = "n";
	public static int floatWindowX = 0;
	public static int floatWindowY = 0;
	public static String marketName = "googleplay";
	public static String marketPackage = "com.android.vending";
	public static String marketUrl = "market://details?id=dafei";
	public static String sdkVersion = "6.0";

	/**
	 * Number of dictionary items whose saved click id does not match. It is set by loadClickIds
	 * and lowered by saveClickId.
	 */
	public static int getPendingCount() {
		return pendingCount;
	}

	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
		// 2.75 is 27.5, plus 0.5 is 28.0, which gives 28.
		return (int) (dp * scale + 0.5f);
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first, giving 32
	 * characters. Input bytes use the platform default charset. The result is an empty string if
	 * the digest fails.
	 */
	public static String md5(String s) {
		int b;
		byte[] input = s.getBytes();
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		String resultString = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input);
			byte[] md = digest.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				b = md[i];
				// The & 0xf after >>> 4 drops the sign bits that Java adds when widening a
				// negative byte to int, so byte 0xAB still yields 'a' then 'b'.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			resultString = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultString;
	}

	/**
	 * Sends params as a URL-encoded form body. On status 200 it returns the response lines joined
	 * without newlines; otherwise it returns an empty string. code.count receives the HTTP status
	 * but is left unchanged if the request itself throws.
	 */
	public static String postForm(String url, Map<String, String> params, Counter code) {
		HttpPost request = new HttpPost(url);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			list.add(new BasicNameValuePair(key, params.get(key)));
		}
		HttpResponse response = null;
		try {
			request.setEntity(new UrlEncodedFormEntity(list));
			HttpClient client = new DefaultHttpClient();
			response = client.execute(request);
		} catch (Exception e) {
			return "";
		}
		code.count = response.getStatusLine().getStatusCode();
		if (code.count == 200) {
			try {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuffer sbResponse = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sbResponse.append(line);
				}
				return sbResponse.toString();
			} catch (Exception e) {
				return "";
			}
		} else {
			return "";
		}
	}

	public static SharedPreferences getPrefs(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the integer version code as a string, not the version name.
	 */
	public static String getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionCode + "";
	}

	/**
	 * Reads the "UMENG_CHANNEL" string from application meta-data. Any error, including an app
	 * with no meta-data, yields an empty string.
	 */
	public static String getUmengChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData.getString("UMENG_CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getAppName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.applicationInfo.loadLabel(packageManager).toString();
	}

	public static void saveClickIds(Context context, String list) {
		// Overwrites the whole stored list. commit writes synchronously.
		getPrefs(context, "MbappSmartSystem").edit().putString("click_id_list", list).commit();
	}

	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		// An app counts as installed only if it has a launcher intent.
		return pm.getLaunchIntentForPackage(packageName) != null;
	}

	public static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	@SuppressWarnings("deprecation")
	public static void scheduleAlarm(Context context, int delaySeconds) {
		Intent intent = new Intent(context, MBSTPHReceiver.class);
		intent.setAction(actionHboot);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + delaySeconds * 1000, alarmPendingIntent);
	}

	/**
	 * The URL must already contain "?" because every parameter here is appended with "&".
	 */
	private static void loadStatUrl(Context context, String url) {
		if (cachedPackageName.equals("")) {
			initCachedInfo(context);
		}
		try {
			url += "&m=" + marketName;
			url += "&p=" + cachedPackageName + "&v=" + cachedVersion;
			url += "&hl=" + cachedLanguage + "&re=" + cachedCountry;
			url += "&sdk=" + sdkVersion;
			WebView web = new WebView(context);
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			web.clearCache(true);
			web.setWebChromeClient(new WebChromeClient());
			web.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readClickIdList(Context context) {
		return getPrefs(context, "MbappSmartSystem").getString("click_id_list", "");
	}

	private static void initCachedInfo(Context context) {
		cachedPackageName = getAppPackageName(context);
		cachedVersion = getVersionCode(context);
		cachedChannel = getUmengChannel(context);
		cachedLanguage = getLanguage(context);
		cachedCountry = getCountry(context);
	}

	public static void saveClickId(Context context, int id, String clickId) {
		// A click is recorded only when the id's stored click id differs. The map is then
		// serialized as "id_clickid" pairs joined by "|", in HashMap order; for example, {3:"a",
		// 5:"b"} becomes "3_a|5_b". The whole list is saved.
		if (!clickId.equals(clickIdMap.get(id))) {
			clickIdMap.put(id, clickId);
			pendingCount--;
			String cidList = "";
			for (int cid : clickIdMap.keySet()) {
				if (!cidList.equals("")) {
					cidList += "|";
				}
				cidList += cid + "_" + clickIdMap.get(cid);
			}
			saveClickIds(context, cidList);
		}
	}

	/**
	 * Opens the item without adding the new-task flag.
	 */
	public static void openPromo(Context context, ItemData item) {
		openPromo(context, item, false);
	}

	/**
	 * 打开推广项
	 * 
	 * @param context
	 * @param item
	 */
	@SuppressWarnings("deprecation")
	public static void openPromo(Context context, ItemData item, boolean newTask) {
		// Jump type 1 opens the in-app Webview activity with a "url" extra, and 2 sends a plain
		// VIEW intent. Type 3 sends VIEW aimed at the com.android.browser launcher component when
		// one exists. Type 4 limits VIEW to the item's market package when that app is installed,
		// and other values do nothing. Pass newTask when the context is not an Activity.
		int jumpType = Integer.parseInt(item.getJumpType(), 10);
		Intent intent = new Intent();
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		switch (jumpType) {
		case 1:
			Bundle bundle = new Bundle();
			bundle.putString("url", item.getUrl());
			intent.putExtras(bundle);
			intent.setClass(context, Webview.class);
			context.startActivity(intent);
			break;
		case 2:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(item.getUrl()));
			context.startActivity(intent);
			break;
		case 3:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(item.getUrl()));
			PackageManager pckMan = context.getPackageManager();
			Intent intServ = pckMan.getLaunchIntentForPackage("com.android.browser");
			if (intServ != null) {
				intent.setComponent(intServ.getComponent());
			}
			context.startActivity(intent);
			break;
		case 4:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(item.getUrl()));
			if (!item.getMarketPackage().equals("") && isAppInstalled(context, item.getMarketPackage())) {
				intent.setPackage(item.getMarketPackage());
			}
			context.startActivity(intent);
			break;
		default:
			break;
		}
	}

	public static void reportClick(Context context, String clickType) {
		// Sends nothing unless clickBaseUrl is set. The type is the first query parameter, so
		// loadStatUrl can append the rest with "&".
		if (!clickBaseUrl.equals("")) {
			loadStatUrl(context, clickBaseUrl + "?type=" + clickType);
		}
	}

	public static void loadClickIds(Context context, Map<Integer, String> dict) {
		// Rebuilds clickIdMap from the saved string and keeps only ids found in dict; entries
		// without "_" are ignored. pendingCount is the dict size minus the matching entries,
		// floored at 0. Example: dict {1:"x", 2:"y"} with saved "1_x|2_z|9_q" gives map {1:"x",
		// 2:"z"}, one match and pendingCount 1.
		clickIdMap.clear();
		int openCount = 0;
		String cidList = readClickIdList(context);
		if (!cidList.equals("")) {
			String[] list = cidList.split("\\|");
			for (int i = 0; i < list.length; i++) {
				String[] line = list[i].split("_");
				if (line.length >= 2) {
					int id = Integer.parseInt(line[0]);
					if (dict.containsKey(id)) {
						clickIdMap.put(id, line[1]);
						if (dict.get(id).equals(clickIdMap.get(id))) {
							openCount++;
						}
					}
				}
			}
		}
		pendingCount = dict.size() - openCount;
		if (pendingCount < 0) {
			pendingCount = 0;
		}
		// Hides the floating window after each recount.
		FloatWindowManager.getInstance().hide();
	}

	/**
	 * Also true when the id has no stored click id.
	 */
	public static boolean isClickIdDifferent(int id, String clickId) {
		return !clickId.equals(clickIdMap.get(id));
	}

	/**
	 * True only when active network info exists and reports available or connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo nwInfo = cm.getActiveNetworkInfo();
			if (nwInfo != null) {
				return nwInfo.isAvailable() || nwInfo.isConnected();
			} else {
				return false;
			}
		}
	}
}
