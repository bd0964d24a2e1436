/*
 * Decodes images from the app's assets into Bitmaps and Drawables. Each loader returns null when
 * the asset cannot be opened or decoded, and the Drawable variants all build on loadBitmap.
 */
package com.rensara.smartsystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.InputStream;

/**
 * 读取随应用打包的 SDK 图片（assets 目录）
 */
public class DrawableLoader {

	public static Bitmap loadBitmap(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Drawable loadDrawable(Context context, String name) {
		Bitmap bitmap = loadBitmap(context, name);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Drawable loadScaledDrawable(Context context, String name, int width, int height) {
		Bitmap bitmap = loadBitmap(context, name);
		if (bitmap == null) {
			return null;
		}
		// The filter flag true smooths the image while scaling it to the requested width and
		// height.
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/**
	 * 9图：图片需为 aapt 编译过的 .9.png，带 npTc 块；没有时按普通图片处理
	 */
	public static Drawable loadNinePatchDrawable(Context context, String name) {
		Bitmap bitmap = loadBitmap(context, name);
		if (bitmap == null) {
			return null;
		}
		byte[] chunk = bitmap.getNinePatchChunk();
		// Only a bitmap whose chunk passes the platform check and parses becomes a
		// NinePatchDrawable, with its padding taken from the chunk. Anything else is drawn as a
		// plain bitmap.
		NinePatchChunk np = NinePatch.isNinePatchChunk(chunk) ? NinePatchChunk.fromBytes(chunk) : null;
		if (np == null) {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		return new NinePatchDrawable(context.getResources(), bitmap, chunk, np.padding, null);
	}
}
