package com.welsavio.strategylegion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * Holds the activity handed over by Init, which open_wwgweb needs to start the browser, and turns
 * bitmaps into PNG bytes.
 */
public class Util {
	/**
     * Activity实例
     */
	public static strategylegion g_game = null;

	/**
	 * 初始化
	 * @param arg	活动类句柄
	 */
	public static void Init(strategylegion arg) {
		g_game = arg;
	}

	/**
	 * 图片转为PNG文件的字节
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling after compress still works because the bytes are already in output; the
			// caller must not use bmp afterwards.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * 用浏览器打开工作室网站
	 */
	public static void open_wwgweb() {
		System.out.printf("open_wwgweb %s\n", strategylegion.wxWEBURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strategylegion.wxWEBURL));
		// g_game is null until Init runs, so this call needs Init first.
		g_game.startActivity(intent);
	}
}
