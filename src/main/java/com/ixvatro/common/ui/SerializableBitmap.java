/*
 * Serializes a Bitmap, which is not Serializable itself, as a length-prefixed PNG written after
 * the default fields. A length of -1 marks a missing bitmap. readObject reads the parts back in
 * the same order.
 */
package com.ixvatro.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A bitmap that can be serialized: it is written as PNG.
 */
public class SerializableBitmap implements Serializable {

	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (bitmap == null) {
			out.writeInt(-1);
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The length prefix lets readObject allocate and read exactly the PNG bytes.
		out.writeInt(png.size());
		out.write(png.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int length = in.readInt();
		// A negative length leaves the bitmap null, mirroring the -1 written for null.
		if (length < 0)
			return;
		byte[] data = new byte[length];
		in.readFully(data);
		bitmap = BitmapFactory.decodeByteArray(data, 0, length);
	}
}
