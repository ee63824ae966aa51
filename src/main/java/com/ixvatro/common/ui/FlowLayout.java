/*
 * Lays children out in wrapping rows like words in a paragraph: onMeasure and onLayout walk the
 * children with the same wrap rule, the first measuring each child and totalling the height, the
 * second placing them at their measured sizes. By default rows fill left to right in child order;
 * right-aligned, children are taken last to first and stacked from the right edge. Both spacing
 * fields are zero, so children touch.
 */
package com.ixvatro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

	private final int horizontalSpacing = 0;
	private final int verticalSpacing = 0;
	private boolean isRightAligned = false;
	
	public FlowLayout(Context context) {
		super(context);
	}
	public FlowLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Only a gravity of exactly right selects right alignment; combined values such as
		// right|center_vertical stay left-aligned.
		int attr = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","gravity", 0);
		if (attr==Gravity.RIGHT)
		{
			isRightAligned = true;
		}
	}
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ViewGroup.LayoutParams;
	}
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without params get a 1x1 pixel size.
		return new ViewGroup.LayoutParams(1, 1);
	}
	
	public boolean isRightAligned() {
		return isRightAligned;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		// The wrapping edge; xpos starts at the left padding, so both paddings bound each row.
		int width = (r - l) - getPaddingRight();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int lineHeight = 0;
		if (!isRightAligned)
		{
			for (int i = 0; i < count; i++) {
				View child = this.getChildAt(i);
				if (child.getVisibility() != GONE) {
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();
					int maxLineHeight = Math.max(lineHeight, childh + horizontalSpacing);
					// A row takes children until the next would pass the edge, then the cursor
					// returns to the left padding and drops by the tallest child of the finished
					// row: widths 120, 120, 120 in 300 pixels fit two on the first row and wrap
					// the third.
					if (xpos + childw > width) {
						xpos = getPaddingLeft();
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					} else {
						lineHeight = maxLineHeight;
					}
					child.layout(xpos, ypos, xpos + childw, ypos + childh);
					xpos += childw + horizontalSpacing;
				}
			}
		} else {
			xpos = width;
			for (int i = count-1; i >= 0; i--) {
				View child = this.getChildAt(i);
				if (child.getVisibility() != GONE) {
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();
					int maxLineHeight = Math.max(lineHeight, childh + horizontalSpacing);
					xpos = xpos - childw;
					// Here a row wraps when the child would start left of x 0, and the new row
					// starts flush with the right edge.
					if (xpos < 0) {
						xpos = width - childw;
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					} else {
						lineHeight = maxLineHeight;
					}
					child.layout(xpos, ypos, xpos + childw, ypos + childh);
					xpos += horizontalSpacing;
				}

			}
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		assert MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int childHeightMeasureSpec;
		// Children are bounded in height only under an AT_MOST parent; for EXACTLY or UNSPECIFIED
		// they are measured unbounded.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int lineHeight = 0;
		if (!isRightAligned)
		{
			for (int i = 0; i < count; i++) {
				View child = this.getChildAt(i);
				if (child.getVisibility() != GONE) {
					child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();
					int maxLineHeight = Math.max(lineHeight, childh + horizontalSpacing);
					if (xpos + childw > width) {
						xpos = getPaddingLeft();
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					} else {
						lineHeight = maxLineHeight;
					}
					xpos += childw + horizontalSpacing;
				}
			}
		} else {
			xpos = width;
			for (int i = count-1; i >= 0; i--) {
				View child = this.getChildAt(i);
				if (child.getVisibility() != GONE) {
					child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
					int childw = child.getMeasuredWidth();
					int childh = child.getMeasuredHeight();
					int maxLineHeight = Math.max(lineHeight, childh + horizontalSpacing);
					xpos = xpos - childw;
					if (xpos<0)
					{
						xpos = width - childw;
						ypos += lineHeight;
						lineHeight = childh + verticalSpacing;
					} else {
						lineHeight = maxLineHeight;
					}
					xpos += horizontalSpacing;
				}
			}
				
		}
		// Height now spans from the top edge to the content bottom: UNSPECIFIED takes the rows'
		// total, AT_MOST the smaller of the two, EXACTLY keeps the given size. Rows 50 and 30 high
		// with no padding give 80 when unspecified.
		height += getPaddingTop();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = ypos + lineHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (ypos + lineHeight < height) {
				height = ypos + lineHeight;
			}
		}
		setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingBottom());
	}
	/**
	 * Only the field changes; no new measure or layout is requested here.
	 */
	public void setRightAligned(boolean isRightAligned) {
		this.isRightAligned = isRightAligned;
	}
}
