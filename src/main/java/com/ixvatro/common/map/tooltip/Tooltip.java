package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * The bubble over a map point: its name and description, then one line per item. It is laid out
 * above its anchor (the point's pixel) and tells which part a tap hit.
 */
public class Tooltip {

	/** hit(): outside the tooltip. */
	public static final int OUTSIDE = -2;
	/** hit(): on the tooltip, not on an item. */
	public static final int BODY = -1;

	private final Odv odv;
	private final List<TooltipItem> items;
	private final Rect bounds = new Rect();
	private final List<Rect> itemBounds = new ArrayList<Rect>();

	public Tooltip(Odv odv, List<TooltipItem> items) {
		this.odv = odv;
		this.items = items != null ? items : new ArrayList<TooltipItem>();
	}

	public Odv getOdv() {
		return odv;
	}

	public List<TooltipItem> getItems() {
		return items;
	}

	private List<String> lines() {
		List<String> lines = new ArrayList<String>();
		String name = odv.getFullName();
		if (name != null && name.length() > 0)
			lines.add(name);
		String description = odv.getDescription();
		if (description != null && description.length() > 0) {
			for (String line : description.split("\n"))
				lines.add(line);
		}
		return lines;
	}

	/**
	 * Places the tooltip centred above (x, y) in the paint's text size with the given padding.
	 */
	public void layout(float x, float y, Paint paint, int padding) {
		List<String> lines = lines();
		float width = 0;
		for (String line : lines)
			width = Math.max(width, paint.measureText(line));
		for (TooltipItem item : items)
			width = Math.max(width, paint.measureText(item.getText()));
		int lineHeight = (int) (paint.getFontSpacing() + 0.5f);
		int w = (int) width + 2 * padding;
		int h = (lines.size() + items.size()) * lineHeight + 2 * padding;
		bounds.set((int) x - w / 2, (int) y - h - padding, (int) x - w / 2 + w, (int) y - padding);
		itemBounds.clear();
		int top = bounds.top + padding + lines.size() * lineHeight;
		for (int i = 0; i < items.size(); i++, top += lineHeight)
			itemBounds.add(new Rect(bounds.left, top, bounds.right, top + lineHeight));
	}

	/**
	 * Draws the tooltip where layout placed it.
	 */
	public void draw(Canvas canvas, Paint text, Paint itemText, Drawable background, int padding) {
		if (background != null) {
			background.setBounds(bounds);
			background.draw(canvas);
		}
		float baseline = bounds.top + padding - text.ascent();
		for (String line : lines()) {
			canvas.drawText(line, bounds.left + padding, baseline, text);
			baseline += text.getFontSpacing();
		}
		for (int i = 0; i < items.size(); i++) {
			Rect r = itemBounds.get(i);
			canvas.drawLine(r.left, r.top, r.right, r.top, itemText);
			canvas.drawText(items.get(i).getText(), r.left + padding, r.top - itemText.ascent(), itemText);
		}
	}

	/**
	 * @return the index of the item at (x, y), BODY or OUTSIDE
	 */
	public int hit(float x, float y) {
		for (int i = 0; i < itemBounds.size(); i++) {
			if (itemBounds.get(i).contains((int) x, (int) y))
				return i;
		}
		return bounds.contains((int) x, (int) y) ? BODY : OUTSIDE;
	}
}
