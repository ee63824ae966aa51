package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TextHelper {

	/**
	 * Whole stream as UTF-8 text; the stream is left open.
	 */
	public static String readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	public static String readAssetTextFile(Context context, String fileName) throws IOException {
		InputStream in = context.getAssets().open(fileName);
		try {
			return readFully(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Text of a raw resource.
	 */
	public static String loadResToString(int resId, Context context) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			try {
				return readFully(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MDVLogger.e("TextHelper", "Could not read resource " + resId, e);
			return "";
		}
	}

	public static ArrayList<String> wrapText(String text, Paint paint, int width) {
		return wrapText(text, paint, width, width);
	}

	/**
	 * Splits the text at spaces into lines no wider than the given widths: the first line gets
	 * firstLineWidth, every later one width. A word wider than its line stands alone.
	 */
	public static ArrayList<String> wrapText(String text, Paint paint, int firstLineWidth, int width) {
		ArrayList<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;
		String line = "";
		for (String word : text.split(" ")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			int max = lines.isEmpty() ? firstLineWidth : width;
			if (line.length() > 0 && paint.measureText(candidate) > max) {
				lines.add(line);
				line = word;
			} else {
				line = candidate;
			}
		}
		if (line.length() > 0)
			lines.add(line);
		return lines;
	}
}
