/*
 * Keeps one shared panel of promoted items. init reads the storage directory and the app's
 * identity, and setItems stores the list, downloads each item's icon and a sprite image, and
 * passes the list to FloatWindowManager. Icons are saved as files under an external-storage folder
 * when it is mounted, and otherwise kept in the in-memory imageCache; loadBitmap and loadImageView
 * read from whichever one holds them. showDialog builds a dialog with a prompt, a list of items
 * and a close button. Tapping an item opens it, loads a statistics URL and records the click id.
 * init should run before setItems so that imageDir and the URL parameters are filled in.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 推广面板管理
 */
public class PromoPanelManager {

	/**
	 * Directory prefix, with a trailing slash, for saved icons. An empty value switches all image
	 * handling to imageCache.
	 */
	private String imageDir = "";
	/**
	 * App identity and locale values are filled by init and appended to every URL that
	 * openStatPage builds. They stay empty until init runs.
	 */
	private String appPackage = "";
	private String appVersion = "";
	private String appChannel = "";
	private String language = "";
	private String country = "";
	/** 推广项列表 */
	private List<ItemData> promoItems = new ArrayList<ItemData>();
	/**
	 * Built by createListView and kept so the click handler can refresh the rows.
	 */
	private ItemAdapter adapter = null;
	/** 无外部存储时的图标内存缓存 */
	private Hashtable<String, Bitmap> imageCache = new Hashtable<String, Bitmap>();
	/**
	 * Created lazily by getInstance.
	 */
	private static PromoPanelManager instance;

	/**
	 * A 30 dp square icon pinned to the top right of the dialog's FrameLayout. The 5 margins are
	 * raw pixels, not dp.
	 */
	private ImageView createCloseButton(Context context) {
		ImageView closeButton = new ImageView(context);
		int size = SmartSystemHelper.dpToPx(context, 30);
		Drawable drawable = DrawableLoader.loadDrawable(context, "mbappss_close.png");
		closeButton.setImageDrawable(drawable);
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
		closeParams.gravity = Gravity.RIGHT;
		closeParams.rightMargin = 5;
		closeParams.topMargin = 5;
		closeButton.setLayoutParams(closeParams);
		return closeButton;
	}

	/**
	 * 创建列表控件
	 * 
	 * @param context
	 * @return
	 */
	private ListView createListView(final Context context, final boolean landscape) {
		ListView listView = null;
		// With no items this returns null, so showDialog adds no list.
		if (promoItems.size() == 0) {
			return null;
		}
		listView = new ListView(context);
		// Height is 68 dp per row, then capped by the screen shape. In landscape, more than two
		// rows (136) become 170, and the landscape flag forces 220. In portrait, more than four
		// rows (272) become 300, and the flag forces 370. Example: 3 items in portrait with the
		// flag false give 204 dp; with the flag true they give 370.
		int listHeight = 68 * promoItems.size();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels > dm.heightPixels) {
			if (listHeight > 136) {
				listHeight = 170;
			}
			if (landscape) {
				listHeight = 220;
			}
		} else {
			if (listHeight > 272) {
				listHeight = 300;
			}
			if (landscape) {
				listHeight = 370;
			}
		}
		// The list is 255 dp wide, and both sizes go through dpToPx.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SmartSystemHelper.dpToPx(context, 255),
				SmartSystemHelper.dpToPx(context, listHeight));
		lp.bottomMargin = SmartSystemHelper.dpToPx(context, 10);
		lp.gravity = Gravity.CENTER;
		listView.setLayoutParams(lp);
		// A transparent cache hint keeps list scrolling from painting a solid colour over the
		// rounded background.
		listView.setCacheColorHint(0);
		listView.setBackgroundDrawable(createRoundedBackground(context, 0xFFF4F4F4));
		listView.setDivider(null);
		adapter = new ItemAdapter(context, promoItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The item is opened first. Then a stat page of type "clicklist" or "clickdialog",
				// chosen by the landscape flag, is loaded, and then the click id is saved. The
				// item id must be a decimal string, or parseInt throws.
				ItemData item = promoItems.get(position);
				SmartSystemHelper.openPromo(context, item);
				openStatPage(context, item, "click" + (landscape ? "list" : "dialog"));
				SmartSystemHelper.saveClickId(context, Integer.parseInt(item.getId(), 10), item.getLabel());
			}
		});
		return listView;
	}

	/**
	 * Compares canonical paths, so names containing ".." or links that resolve outside baseDir
	 * fail. The added separator stops a sibling such as "/MBSTPHX/a" from matching "/MBSTPH".
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized PromoPanelManager getInstance() {
		if (instance == null) {
			instance = new PromoPanelManager();
		}
		return instance;
	}

	/**
	 * Corner radius is 5 dp plus 0.5, in pixels; at density 2.0 that is 10.5. All eight values (x
	 * and y for each corner) are equal, and the null inset arguments give a solid shape with no
	 * inner cutout.
	 */
	public Drawable createRoundedBackground(Context context, int color) {
		float density = context.getResources().getDisplayMetrics().density;
		float radius = 5 * density + 0.5f;
		float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
		drawable.getPaint().setColor(color);
		drawable.getPaint().setStrokeWidth(radius);
		return drawable;
	}

	/**
	 * Checks the file under imageDir first, then imageCache by the bare name, and falls back to
	 * the bundled default icon. When imageDir is empty, the file path is just the bare name.
	 */
	public ImageView loadImageView(Context context, String fileName) {
		String realFileName = imageDir + fileName;
		File imageFile = new File(realFileName);
		ImageView imageView = new ImageView(context);
		Bitmap bitmap = null;
		if (imageFile.exists()) {
			bitmap = BitmapFactory.decodeFile(realFileName);
		} else {
			if (imageCache.containsKey(fileName)) {
				bitmap = imageCache.get(fileName);
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(DrawableLoader.loadDrawable(context, "mbappsl_apk_icon.png"));
		}
		return imageView;
	}

	public void init(Activity activity) {
		// When external storage is mounted, icons go to an MBSTPH folder there. Otherwise the
		// empty imageDir makes downloadImages use the memory cache.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			imageDir = Environment.getExternalStorageDirectory() + "/MBSTPH/";
		} else {
			imageDir = "";
		}
		appPackage = SmartSystemHelper.getAppPackageName(activity);
		appVersion = SmartSystemHelper.getVersionCode(activity);
		appChannel = SmartSystemHelper.getUmengChannel(activity);
		language = SmartSystemHelper.getLanguage(activity);
		country = SmartSystemHelper.getCountry(activity);
	}

	/**
	 * 打开统计页面
	 * 
	 * @param context
	 * @param item
	 * @param loadType
	 */
	public void openStatPage(Context context, ItemData item, String loadType) {
		// The query holds the load type, item id and jump type. The market name is added only for
		// "app" items with jump type 4, followed by package, version, language, country and SDK
		// version. Example: type clicklist, id 7, jump 2 gives
		// "...?type=clicklist&id=7&jump=2&p=...".
		String url = item.getTjUrl() + "?type=" + loadType + "&id=" + item.getId() + "&jump=" + item.getJumpType();
		if (item.getType().equalsIgnoreCase("app")) {
			int jumpType = Integer.parseInt(item.getJumpType(), 10);
			if (jumpType == 4) {
				url = url + "&m=" + item.getMarketName();
			}
		}
		url += "&p=" + appPackage + "&v=" + appVersion;
		url += "&hl=" + language + "&re=" + country;
		url += "&sdk=" + SmartSystemHelper.sdkVersion;
		// The WebView is never attached to a layout; it only fetches the URL. JavaScript is on and
		// caching is off, so every hit reaches the server.
		WebView web = new WebView(context);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.clearCache(true);
		web.setWebChromeClient(new WebChromeClient());
		web.loadUrl(url);
	}

	public void setItems(Context context, List<ItemData> items) {
		// The passed list is stored as is. downloadImages then opens network streams on the
		// calling thread, so Android forbids calling this from the main thread.
		this.promoItems = items;
		downloadImages();
		FloatWindowManager.getInstance().setItems(context, items);
	}

	/**
	 * Uses the same lookup as loadImageView but returns null instead of a default icon.
	 */
	public Bitmap loadBitmap(Context context, String fileName) {
		String realFileName = imageDir + fileName;
		File imageFile = new File(realFileName);
		Bitmap bitmap = null;
		if (imageFile.exists()) {
			bitmap = BitmapFactory.decodeFile(realFileName);
		} else {
			if (imageCache.containsKey(fileName)) {
				bitmap = imageCache.get(fileName);
			}
		}
		return bitmap;
	}

	/**
	 * 下载所有推广项图标
	 */
	public void downloadImages() {
		// With a directory, each icon is saved as a PNG named after the item's image name. It is
		// skipped when a non-empty file already exists or when the name resolves outside the
		// directory. Without a directory, decoded bitmaps are kept in imageCache under the image
		// name.
		if (!imageDir.equals("")) {
			try {
				File baseDir = new File(imageDir);
				if (!baseDir.exists()) {
					baseDir.mkdirs();
				}
				for (int i = 0; i < promoItems.size(); i++) {
					File file = new File(imageDir + promoItems.get(i).getImageName());
					if (!isInsideDir(baseDir, file)) {
						continue;
					}
					// An empty file counts as missing and is fetched again.
					if (!file.exists() || file.length() <= 0) {
						URL imgUrl = new URL(promoItems.get(i).getPicUrl());
						InputStream is = imgUrl.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						if (bitmap != null) {
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
							// The image is re-encoded as PNG whatever its source format; PNG is
							// lossless, so the quality of 100 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
							bos.flush();
							bos.close();
							// The bitmap can be recycled because loadBitmap reads the file copy.
							bitmap.recycle();
							System.gc();
						}
					}
				}
				// 精灵图
				File spriteFile = new File(imageDir + SmartSystemHelper.spriteFileName);
				// The sprite is fetched only when no non-empty file exists and spriteUrl is set.
				// These returns end the method, and since the sprite is the last step nothing else
				// is skipped.
				if (spriteFile.exists() && spriteFile.length() > 0) {
					return;
				}
				if (SmartSystemHelper.spriteUrl.equals("")) {
					return;
				}
				URL imgUrl = new URL(SmartSystemHelper.spriteUrl);
				InputStream is = imgUrl.openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (bitmap != null) {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spriteFile));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();
					bitmap.recycle();
					System.gc();
				}
			} catch (Exception e) {
				// Any exception, including one icon's network error, stops the remaining downloads
				// for this call. Files already written are skipped on the next call.
				e.printStackTrace();
			}
		} else {
			try {
				for (int i = 0; i < promoItems.size(); i++) {
					// Bitmaps here are not recycled because the cache holds their only copy.
					if (!imageCache.containsKey(promoItems.get(i).getImageName())) {
						URL imgUrl = new URL(promoItems.get(i).getPicUrl());
						InputStream is = imgUrl.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						if (bitmap != null) {
							imageCache.put(promoItems.get(i).getImageName(), bitmap);
						}
					}
				}
				// 精灵图
				if (!imageCache.containsKey(SmartSystemHelper.spriteFileName)) {
					if (SmartSystemHelper.spriteUrl.equals("")) {
						return;
					}
					URL imgUrl = new URL(SmartSystemHelper.spriteUrl);
					InputStream is = imgUrl.openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					if (bitmap != null) {
						imageCache.put(SmartSystemHelper.spriteFileName, bitmap);
					}
				}
			} catch (Exception e) {
				// As in the file branch, one failure ends this pass over the items.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打开推广对话框
	 * 
	 * @param context
	 * @param prompt
	 */
	public void showDialog(final Context context, String prompt) {
		// With no items, no dialog is shown.
		if (promoItems.size() == 0) {
			return;
		}
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout layout = new FrameLayout(context);
		LinearLayout innerLayout = new LinearLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		innerLayout.setLayoutParams(layoutParams);
		int size = SmartSystemHelper.dpToPx(context, 10);
		innerLayout.setPadding(size, size, size, size);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		Drawable drawable = DrawableLoader.loadDrawable(context, "mbappsl_dialog_bg.png");
		innerLayout.setBackgroundDrawable(drawable);
		TextView promptContent = new TextView(context);
		promptContent.setText(prompt);
		promptContent.setTextSize(20);
		promptContent.setTextColor(0xFFFFFFFF);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER;
		textParams.bottomMargin = SmartSystemHelper.dpToPx(context, 10);
		promptContent.setLayoutParams(textParams);
		innerLayout.addView(promptContent);
		// Passing true fixes the list height at 220 or 370 dp and makes clicks report "clicklist".
		ListView listView = createListView(context, true);
		if (listView != null) {
			innerLayout.addView(listView);
		}
		layout.addView(innerLayout);
		ImageView closeButton = createCloseButton(context);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		layout.addView(closeButton);
		// Padding is in raw pixels, not dp.
		layout.setPadding(10, 10, 10, 10);
		// The window gets the rounded light-grey shape behind the inner layout's bitmap
		// background.
		dialog.getWindow().setBackgroundDrawable(createRoundedBackground(context, 0xFFDDDDDD));
		dialog.setContentView(layout);
		dialog.show();
		// Reports a "showlist" event, which does nothing while clickBaseUrl is empty.
		SmartSystemHelper.reportClick(context, "showlist");
	}
}
