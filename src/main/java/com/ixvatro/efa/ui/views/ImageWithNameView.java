/*
 * Lays out a bitmap and a text side by side, centred vertically, and hides the text when there is
 * none.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A line's badge with its name beside it.
 */
public class ImageWithNameView extends LinearLayout {

	private final ImageView image;
	private final TextView name;

	public ImageWithNameView(Context context) {
		this(context, null);
	}

	public ImageWithNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		image = new ImageView(context);
		name = new TextView(context);
		// Padding is in pixels: 4 before the text and 8 after it.
		name.setPadding(4, 0, 8, 0);
		addView(image);
		addView(name);
	}

	/**
	 * @param name shown beside the badge; null or empty hides it
	 */
	public void setLine(Bitmap badge, String name) {
		image.setImageBitmap(badge);
		this.name.setText(name);
		// GONE rather than INVISIBLE, so a badge without a name takes no extra width.
		this.name.setVisibility(name != null && name.length() > 0 ? VISIBLE : GONE);
	}
}
