/*
 * Static helpers that turn a drawable name, a line name, a file or a URL into a bitmap, and write
 * a bitmap out as a PNG file. The class keeps no state. getLineIcon takes its background colour
 * from getMotColor, and the URL download uses the timeout and stream reader of HttpRequest. Null
 * or failing input gives null or false rather than an exception, except where a parameter is
 * dereferenced unchecked.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixvatro.common.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {

	/**
	 * The app's drawable of that name as a bitmap, or null when there is none.
	 */
	public static Bitmap getBitmap(Context context, String name) {
		if (context == null || name == null)
			return null;
		// getIdentifier returns 0 when the package has no drawable of that name, which is the null
		// case below.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0)
			return null;
		Drawable drawable = context.getResources().getDrawable(id, null);
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1, so they are drawn at 32 by 32 px instead.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 32;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 32;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A badge with the line's name in white on the colour of its means of transport.
	 */
	public static Bitmap getLineIcon(Context context, String lineName, String net, int mot) {
		if (lineName == null)
			lineName = "";
		float density = context.getResources().getDisplayMetrics().density;
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.WHITE);
		text.setTextSize(12 * density);
		text.setFakeBoldText(true);
		Rect bounds = new Rect();
		text.getTextBounds(lineName, 0, lineName.length(), bounds);
		int pad = (int) (4 * density);
		// The badge width is the text width plus padding on both sides, but at least 20 dp. For
		// example, at density 2 with text 30 px wide, pad is 8 and the width is max(46, 40) = 46.
		int w = Math.max(bounds.width() + 2 * pad, (int) (20 * density));
		int h = (int) (18 * density);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(getMotColor(mot));
		// Subtracting bounds.left and bounds.bottom centres the measured glyph box rather than the
		// pen origin. For example, with h 36, a text height of 16 and a bottom of 3, the baseline
		// is at (36 + 16) / 2 - 3 = 23.
		canvas.drawText(lineName, (w - bounds.width()) / 2f - bounds.left, (h + bounds.height()) / 2f - bounds.bottom, text);
		return bitmap;
	}

	/**
	 * Colour of a means of transport code: rail red, light rail/underground blue, tram yellow,
	 * bus purple, walk and bike grey/green.
	 */
	public static int getMotColor(int mot) {
		switch (mot) {
		// Any code not listed here, negative ones included, falls through to the grey default.
		case 0: case 1: case 13: case 14: case 15: case 16:
			return 0xFFC00000;
		case 2: case 3:
			return 0xFF1060B0;
		case 4:
			return 0xFFD0A000;
		case 5: case 6: case 7: case 10:
			return 0xFF8040A0;
		case 102: case 107:
			return 0xFF308030;
		default:
			return 0xFF606060;
		}
	}

	public static Bitmap loadBitmap(File file) {
		if (file == null || !file.exists())
			return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Fetches and decodes an image; null when the download fails. Blocks, so it runs off the UI
	 * thread.
	 */
	public static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(HttpRequest.CONNECTION_TIMEOUT);
			connection.setReadTimeout(HttpRequest.CONNECTION_TIMEOUT);
			// Any status other than 200 returns null without reading the body; the finally block
			// still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				byte[] data = HttpRequest.readStreamToArray(in);
				// decodeByteArray also gives null for bytes it cannot decode, so a caller cannot
				// tell a failed download from an unreadable image.
				return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MDVLogger.w("ImageHelper", "Could not load " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public static boolean saveBitmap(File file, Bitmap bitmap) {
		if (bitmap == null)
			return false;
		FileOutputStream out = null;
		try {
			// The result of mkdirs is ignored; if the folder is still missing, the
			// FileOutputStream throws, and the catch below turns that into false.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			MDVLogger.e("ImageHelper", "Could not save " + file, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
