/*
 * Runs promotional notifications from a singleton. init picks a folder on external storage and
 * starts a background thread. That thread restores the last cached config from SharedPreferences,
 * fetches a new one from the server when due, parses it into items and interval settings, and
 * downloads the item icons into the folder. Separately, a delayed Handler task calls showIfDue,
 * which shows the next item in round-robin order once the time stored in the schedule file has
 * passed, then pushes that time forward. items and the interval fields are written by the
 * background thread and read by the delayed task.
 */
package com.rensara.smartsystem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RemoteViews;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PromoManager {
	
	private String storageDir = "";//存储目录
	/**
	 * The schedule file holds the epoch second after which the next notification may be shown.
	 */
	private String configFileName = SmartSystemHelper.md5("config");//存储文件名
	/**
	 * Used both as the SharedPreferences name and as the storage subfolder name.
	 */
	private String prefsName = "MBSTPH";
	/**
	 * One fixed id, so each new notification replaces the one before it.
	 */
	private int notificationId = 10001;//通知消息ID
	private String productId = "";//产品ID
	private String appVersion = "";//应用版本
	private String market = "";//渠道
	private String language = "";//语言
	private String region = "";//地域

	private List<ItemData> items = new ArrayList<ItemData>();//数据集
	
	/**
	 * The three intervals stay at 0 until a config is parsed.
	 */
	private int httpIntervalHours = 0;//请求间隔（小时）
	private int showIntervalHours = 0;//显示间隔（小时）
	private int initialDelayMinutes = 0;//首次显示延迟（分钟）
	
	private static PromoManager instance = null;
	public static synchronized PromoManager getInstance(){
		if(instance==null){
			instance = new PromoManager();
		}
		return instance;
	}
	
	/**
	 * 根据图片名称，获取位图图片
	 * @param imageName 图片名
	 * @return 返回位图图片
	 */
	public Bitmap loadBitmap(String imageName){
		String fullPath = storageDir+imageName;
		File theFile = null;
		try {
			// Returns null when the name resolves outside storageDir; the bitmap is then skipped.
			theFile = resolveInStorage(imageName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(theFile!=null && theFile.exists()){
			return BitmapFactory.decodeFile(fullPath);
		}else{
			return null;
		}
	}
	
	private File resolveInStorage(String name) throws IOException {
		// With no storage folder, the current directory is used as the base for the containment
		// check.
		File base = new File(storageDir.equals("") ? "." : storageDir).getCanonicalFile();
		File target = new File(storageDir+name);
		String targetPath = target.getCanonicalPath();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as "/sdcard/MBSTPHx" from passing the prefix
		// test.
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		// For example, storageDir "/sdcard/MBSTPH/" with name "../a.png" resolves to
		// "/sdcard/a.png", which is rejected. Accepted targets are returned uncanonicalised.
		if(!targetPath.startsWith(basePath)){
			return null;
		}
		return target;
	}
	
	/**
	 * 初始化
	 * @param context
	 */
	public void init(final Context context){
		//获取SD卡是否可用
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			storageDir = Environment.getExternalStorageDirectory()+"/"+prefsName+"/";
		}else{
			storageDir = "";
		}
		// With no mounted external storage, init does nothing at all.
		if(!storageDir.equals("")){
			//产品标识等
			productId = SmartSystemHelper.getAppPackageName(context);
			appVersion = SmartSystemHelper.getVersionCode(context);
			market = SmartSystemHelper.getUmengChannel(context);
			language = SmartSystemHelper.getLanguage(context);
			region = SmartSystemHelper.getCountry(context);
			items.clear();
			new Thread(){
				public void run() {
					try {
						boolean firstLaunch = false;
						SharedPreferences prefs = getPrefs(context);
						// The cached raw XML of the last successful fetch. If it is empty, nothing
						// has ever been fetched, so this counts as a first launch.
						String lastPList = prefs.getString("plist", "");
						if(lastPList.equals("")){
							//首次启动
							firstLaunch = true;
						}else{
							//解析plist文件
							parseConfig(context,lastPList);
						}
						// "httptime" is the earliest epoch second at which a fetch is allowed.
						// With no network it stays unchanged, so the fetch is retried on the next
						// init.
						long nextHttpTime = prefs.getLong("httptime", 0);
						long nowTime = System.currentTimeMillis()/1000;
						if(nowTime>=nextHttpTime){
							if(SmartSystemHelper.isNetworkAvailable(context)){
								HashMap<String, String> parms = new HashMap<String, String>();
								parms.put("p", productId);
								parms.put("v", appVersion);
								parms.put("m", market);
								parms.put("hl", language);
								parms.put("re", region);	
								// An empty response is treated as a failed fetch.
								String result = SmartSystemHelper.postForm(SmartSystemHelper.plistUrl, parms, new Counter());
								if(!result.equals("")){
									prefs.edit().putString("plist", result).commit();
									// Provisional 24 h gap, replaced below by the parsed interval.
									// A failed parse also sets that interval to 24, so the result
									// matches.
									prefs.edit().putLong("httptime", nowTime+24*60*60).commit();
									// A changed config resets the round-robin position to the
									// first item.
									if(!result.equals(lastPList)){
										//与原先的Plist文件不一样，清空位置标记
										prefs.edit().putInt("plist_index", 0).commit();
									}
									//解析plist文件
									parseConfig(context,result);
									prefs.edit().putLong("httptime", nowTime+httpIntervalHours*60*60).commit();
									
								}else{
									// After a failed fetch, the next attempt waits 2 hours.
									prefs.edit().putLong("httptime", nowTime+2*60*60).commit();
								}
							}
						}
						//保存图片资源
						downloadImages();
						// The schedule file is written only if it is absent or holds 0. For
						// example, now 1000 with a 60-minute delay stores 4600. If no config was
						// parsed, the delay is 0 and the first show is due at once.
						if(firstLaunch){
							String content = FileUtils.readFile(storageDir, configFileName);
							long count = 0;
							if(!content.equals("")){
								// A non-numeric file throws here, and the outer catch ends the
								// thread.
								count = Long.parseLong(content, 10);
							}
							if(count==0){
								String newContent = String.valueOf(nowTime+initialDelayMinutes*60);
								FileUtils.writeFile(storageDir,configFileName,newContent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				};
			}.start();
			// A Handler built with no arguments binds to the calling thread's looper, so init must
			// run on a thread that has one. The delay is 60 s plus up to 100 s of randomness;
			// items may still be empty if the thread has not finished, and showIfDue then returns.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					if(SmartSystemHelper.isNetworkAvailable(context)){
						showIfDue(context);
					}
				}
				
			}, 60*1000+(int)(Math.random()*100000));
		}
		
	}
	/**
	 * 显示一个通知条
	 * @param context
	 * @param item
	 */
	public void showNotification(Context context,ItemData item){
		int resId = getLayoutResId(context);
		// The custom layout is looked up by reflection; if it is missing, only an error is logged.
		if(resId<0){
			Log.e("mbappss", "mbappss_mbstph.xml file not found in layout folder. Please add.");
		}else{
			NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = android.R.drawable.btn_star_big_on;
			notification.tickerText = item.getName();
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// extra in base 2: bit 16 sets no-clear, 8 sets auto-cancel, 4 shows the download
			// icon, 2 shows the love icon, and 1 shows the "Ad by" label. For example "11000" = 24
			// sets both flags.
			int pType = Integer.parseInt(item.getExtra(), 2);
			if((pType&16)>0){
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			if((pType&8)>0){
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			// Tapping the notification broadcasts the item's fields to MBSTPHReceiver.
			Intent intent = new Intent(context, MBSTPHReceiver.class);
			intent.setAction("com.rensara.smartsystem.intent.MBSTPH");
			Bundle bundle = new Bundle();
			bundle.putString("id", item.getId());
			bundle.putString("type", item.getType());
			bundle.putString("jumpType", item.getJumpType());
			bundle.putString("url", item.getUrl());
			bundle.putString("packageName", item.getPackageName());
			bundle.putString("marketName", item.getMarketName());
			bundle.putString("marketPackage", item.getMarketPackage());
			bundle.putString("tjUrl", item.getTjUrl());
			bundle.putString("pType", item.getExtra());
			bundle.putInt("notifi_id", notificationId);
			intent.putExtras(bundle);			
			// Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of any
			// pending intent already issued.
			notification.contentIntent = PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView = new RemoteViews(context.getPackageName(),resId);
			// Each view id is optional; getResourceId returns -1 for a missing one and that part
			// is skipped.
			int idAppIcon = getResourceId(context,"mbstph_app_icon");
			if(idAppIcon>=0){
				Bitmap bmp = loadBitmap(item.getImageName());
				if(bmp!=null){
					notification.contentView.setImageViewBitmap(idAppIcon, bmp);
				}else{
					// Falls back to the bundled icon when the downloaded one is missing or out of
					// storage.
					notification.contentView.setImageViewBitmap(idAppIcon, DrawableLoader.loadBitmap(context,"mbappsl_apk_icon.png"));
				}
				
			}
			int idTitle = getResourceId(context,"mbstph_title");
			if(idTitle>=0){
				notification.contentView.setTextViewText(idTitle, item.getName().replace("|", "\n"));
				
			}
			int idDesc = getResourceId(context,"mbstph_desc");
			if(idDesc>=0){
				notification.contentView.setTextViewText(idDesc, item.getDesc().replace("|", "\n"));
			}
			int idDownload = getResourceId(context,"mbstph_download");
			if(idDownload>=0){
				if((pType&4)>0){
					notification.contentView.setImageViewBitmap(idDownload, DrawableLoader.loadBitmap(context,"mbappsl_download.png"));
					notification.contentView.setViewVisibility(idDownload, View.VISIBLE);
				}else{
					notification.contentView.setViewVisibility(idDownload, View.GONE);
				}
				
			}
			int idLove = getResourceId(context,"mbstph_love_flag");
			if(idLove>=0){
				if((pType&2)>0){
					notification.contentView.setImageViewBitmap(idLove, DrawableLoader.loadBitmap(context,"mbappsl_love.png"));
					notification.contentView.setViewVisibility(idLove, View.VISIBLE);
				}else{
					notification.contentView.setViewVisibility(idLove, View.GONE);
				}
			}
			int idSource = getResourceId(context,"mbstph_soure");
			if(idSource>=0){
				if((pType&1)>0){
					notification.contentView.setTextViewText(idSource, "@Ad by "+SmartSystemHelper.getAppName(context));
					notification.contentView.setViewVisibility(idSource, View.VISIBLE);
				}else{
					notification.contentView.setViewVisibility(idSource, View.GONE);
				}
			}
			nManager.notify(notificationId, notification);
			//日志
			openPromoPage(context,item,"showph");
		}
		
	}
	
	/***
	 * 打开宣传页面
	 * @param context
	 * @param item 数据
	 * @param type 传递类型，如 showph
	 */
	
	public void openPromoPage(Context context,ItemData item,String type){
		// Query values are appended as they are. For example, type "showph", id "7" and jump "1"
		// give "<tjUrl>?type=showph&id=7&jump=1".
		String url = item.getTjUrl()+"?type="+type+"&id="+item.getId()+"&jump="+item.getJumpType();
		// jumpType must be a decimal integer; only "app" items with jump type 4 add the market
		// name.
		if(item.getType().equalsIgnoreCase("app") && Integer.parseInt(item.getJumpType(), 10)==4){
			url = url + "&m="+item.getMarketName();
		}
		// Refreshes the shared identifier fields, so this works even if init never set them.
		productId = SmartSystemHelper.getAppPackageName(context);
		appVersion = SmartSystemHelper.getVersionCode(context);
		language = SmartSystemHelper.getLanguage(context);
		region = SmartSystemHelper.getCountry(context);
		url = url + "&p="+productId+"&v="+appVersion;
		url = url + "&hl="+language+"&re="+region;
		url = url + "&sdk="+SmartSystemHelper.sdkVersion;
		// The WebView is not attached to any layout; it only loads the URL.
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(url);
	}
	
	/**
	 * 解析Plist文件
	 * @param context 上下文
	 * @param xmlContent 内容
	 */
	public void parseConfig(Context context,String xmlContent){
		// Empty input is ignored and the previous items and intervals are kept.
		if(!xmlContent.equals("")){
			StringReader sr = new StringReader(xmlContent);
			InputSource is = new InputSource(sr);
			try {
				PlistParser handler = new PlistParser(context);
	            SAXParserFactory.newInstance().newSAXParser().parse(is, handler);  
	            items = handler.getItems();
	            // All three interval strings must be decimal integers, otherwise the catch below
	            // applies defaults.
	            httpIntervalHours = Integer.parseInt(handler.getHtime(),10);
	            showIntervalHours = Integer.parseInt(handler.getPtime(),10);
	            initialDelayMinutes = Integer.parseInt(handler.getFtime(),10);
		         
			} catch (Exception e) {
				// On any failure the items are dropped and defaults are used: 24 h between
				// fetches, 24 h between shows, and 60 minutes before the first show.
				items.clear();
				httpIntervalHours = 24;
				showIntervalHours = 24;
				initialDelayMinutes = 60;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取资源编号
	 */
	public int getResourceId(Context context,String resName){
		try {
			// Reads the app's generated R$id class by name; a missing class or field yields -1.
			Class<?> c = Class.forName(context.getPackageName()+".R$id");
			Field idId = c.getField(resName);
			// The field is static, so the object passed to getInt is ignored.
			return idId.getInt(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 同步资源
	 */
	public void downloadImages(){
		 if(storageDir.equals("")){
			return;
		 }
		 try {
			File theDir = new File(storageDir);
			if(!theDir.exists()){
				theDir.mkdirs();
			}
			for(int i=0;i<items.size();i++){
				// Icons whose names resolve outside the storage folder are skipped.
				File iconFile = resolveInStorage(items.get(i).getImageName());
				if(iconFile==null){
					continue;
				}
				// Only missing or empty files are downloaded; an existing icon is never refreshed.
				if((!iconFile.exists()) || (iconFile.length()<=0)){
					InputStream is = new URL(items.get(i).getPicUrl()).openStream();
					// The image is re-encoded as PNG whatever the source format. An exception
					// anywhere stops the rest of the loop.
					Bitmap bmp = BitmapFactory.decodeStream(is);
					is.close();
    				if(bmp!=null){
    					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(iconFile));
        				bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        				bos.flush();
        				bos.close();
        				bmp.recycle();
        				System.gc();	
    				}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 判断是否显示
	 * @param context
	 */
	public void showIfDue(Context context){
		if(items.size()<=0){
			return;
		}
		String content = FileUtils.readFile(storageDir, configFileName);
		long count = 0;
		// With no schedule file the due time is 0, so the notification shows immediately.
		if(!content.equals("")){
			count = Long.parseLong(content, 10);
		}
		long nowTime = System.currentTimeMillis()/1000;
		if(nowTime>=count){
			//显示
			int index = nextItemIndex(context);
			ItemData item = items.get(index);
			showNotification(context,item);
			// For example, a 24 h interval sets the next due time to now + 86400.
			String newContent = String.valueOf(nowTime+showIntervalHours*60*60);
			FileUtils.writeFile(storageDir,configFileName,newContent);
		}
	}
	
	/**
	 * 获取当前位置，并将标记移到下一个位置
	 */
	public int nextItemIndex(Context context){
		SharedPreferences prefs = getPrefs(context);
		// The modulo keeps a stale index in range after the list shrinks. For example, a stored 5
		// with 3 items gives 2 and stores 0. The caller must ensure items is non-empty.
		int i = prefs.getInt("plist_index", 0) % items.size();
		prefs.edit().putInt("plist_index", (i+1) % items.size()).commit();
		return i;
	}
	
	/**
	 * 
	 * 获取布局文件
	 */
	public int getLayoutResId(Context context){
		try {
			Class<?> c = Class.forName(context.getPackageName()+".R$layout");
			// The host app must contain a layout named mbappss_mbstph.
			Field idId = c.getField("mbappss_mbstph");
			return idId.getInt(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 
	 * 获取一个Prefs
	 */
	public SharedPreferences getPrefs(Context context){
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
