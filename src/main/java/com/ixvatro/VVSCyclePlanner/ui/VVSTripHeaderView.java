/*
 * Custom view that draws a trip summary as label/value rows: origin, one row per via, destination
 * and date, with labels in regular and values in bold text. The setData overloads store the
 * strings and place the value column just past the widest label. draw paints nothing until origin,
 * destination and date are all set, and onMeasure sizes the height from rowCount, which only the
 * list-based setData fills in.
 */
package com.ixvatro.VVSCyclePlanner.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

public class VVSTripHeaderView extends View {
	private Paint paint;
	private Paint paintBold;
	private String dateColumn;
	private String originColumn;
	private String destinationColumn;
	private String origin;
	private String date;
	private String destination;
	private ArrayList<String> viaNames;
	private ArrayList<String> viaHeaders;
	/**
	 * setData takes the letter at index i+1 for via i, so the first via gets B; drawing uses only
	 * how many letters there are, not the letters themselves.
	 */
	String[] lettersArray = new String[] {"A","B","C","D","E","F","G","H","I","J"};
	int secondColumnOffset = 0;
	/**
	 * Row count for the measured height: three fixed rows plus one per named via.
	 */
	int rowCount =0;

	public VVSTripHeaderView(Context context) {
		super(context);
		this.init();
	}

	public VVSTripHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public VVSTripHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	protected void init() {
		// Both paints use 15dp text and differ only in fake bold, so each row has the same height
		// in either paint.
		float textSize = UIHelper.convertDpToPixel(15, getContext());

		this.paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);

		this.paintBold = new Paint();
		paintBold.setAntiAlias(true);
		paintBold.setColor(Color.BLACK);
		paintBold.setTextSize(textSize);
		paintBold.setFakeBoldText(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if(origin != null && destination != null && date != null)
		{
			int x = getPaddingLeft();
			// Starts 5dp above the top padding; measureHeight subtracts the same 5dp so the height
			// fits the drawn rows.
			int y = (int)(getPaddingTop() - UIHelper.convertDpToPixel(5, getContext()));

			// ascent is negative, so negating it gives the line height; for example ascent -14 and
			// descent 4 give 18.
			int normalFontHeight = (int)(-paint.ascent() + paint.descent());

			y+=normalFontHeight;
			canvas.drawText(originColumn, x, y, paint);
			canvas.drawText(origin, x + secondColumnOffset, y, paintBold);

			if(viaHeaders != null && viaHeaders.size()!=0)//one more row per via
			{
				// Loops over viaHeaders but reads viaNames; setData fills both lists together, so
				// they have the same length. Each via row shows the ueber label, not its letter.
				for(int i =0; i< viaHeaders.size(); i++){
					y+=normalFontHeight;
					canvas.drawText(this.getContext().getString(R.string.ueber) + ":", x, y, paint);
					canvas.drawText(viaNames.get(i), x + secondColumnOffset, y, paintBold);
				}
				
			}

			y+=normalFontHeight;
			canvas.drawText(destinationColumn, x, y, paint);
			canvas.drawText(destination, x + secondColumnOffset, y, paintBold);

			y+=normalFontHeight;
			canvas.drawText(dateColumn, x, y, paint);
			canvas.drawText(date, x + secondColumnOffset, y, paintBold);
		}
	}

	/**
	 * Sets no vias and leaves viaHeaders, viaNames and rowCount as any earlier list-based call set
	 * them.
	 */
	public void setData(int originTitle, int destinationTitle, int dateTitle, String origin, String destination, String date) {
		this.originColumn = getContext().getString(originTitle);
		this.destinationColumn = getContext().getString(destinationTitle);
		this.dateColumn = getContext().getString(dateTitle);

		// Offset is the widest label plus 30 px; labels of 60 and 80 px give 110. The offset is
		// recomputed from the labels on each call.
		this.secondColumnOffset = (int)paint.measureText(this.originColumn);
		this.secondColumnOffset = (int)Math.max(secondColumnOffset, paint.measureText(this.destinationColumn));		
		this.secondColumnOffset = (int)Math.max(secondColumnOffset, paint.measureText(this.dateColumn));

		this.secondColumnOffset+=30;

		this.origin = origin;
		this.destination = destination;
		this.date = date;
	}
public void setData(String originText,String destinationText,List<Odv> vias, String date ) {
		
		this.originColumn = getContext().getString(R.string.origin_header_text);
		rowCount++;
		this.viaHeaders = null;
		this.viaNames = null;
		
		if(vias != null && vias.size() != 0)
		{
			this.viaHeaders = new ArrayList<String>();
			this.viaNames = new ArrayList<String>();
			for(int i =0; i < vias.size(); i++){
				// Vias with an empty full name get no row, but their index still uses up a letter.
				if(!vias.get(i).getFullName().equals(""))
				{
					viaHeaders.add(lettersArray[i+1]);
					viaNames.add(vias.get(i).getFullName());
				}
			}
			this.destinationColumn = getContext().getString(R.string.destination_header_text);

		}
		else
			this.destinationColumn = getContext().getString(R.string.destination_header_text);
	
		this.dateColumn = getContext().getString(R.string.date);

		this.secondColumnOffset = (int)paint.measureText(this.originColumn);
		this.secondColumnOffset = (int)Math.max(secondColumnOffset, paint.measureText(this.destinationColumn));		
		this.secondColumnOffset = (int)Math.max(secondColumnOffset, paint.measureText(this.dateColumn));

		this.secondColumnOffset+=30;

		this.origin = originText;
		this.destination = destinationText;
		this.date = date;
		// For example, two named vias give 2 + 3 = 5 rows.
		this.rowCount= (viaNames != null ? viaNames.size() : 0) + 3;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any exception during measuring is printed and swallowed.
		try {
			int width = measureWidth(widthMeasureSpec);
			int height = measureHeight(heightMeasureSpec, width);

			setMeasuredDimension(width, height);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Determines the width of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		// Without an exact width, the width is that of eight sample letters plus horizontal
		// padding, capped at specSize under AT_MOST.
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} 
		else {
			// Measure the text

			result = (int)paint.measureText("abcdefgh") + getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Determines the height of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec, int width) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} 
		else {			
			int normalFontHeight = (int)(-paint.ascent() + paint.descent());

			// For example, with a font height of 18, 5 rows, padding of 8 on each side and 5dp
			// equal to 10px, the height is 90 + 16 - 10 = 96.
			result = normalFontHeight*rowCount + getPaddingBottom() + getPaddingTop() - UIHelper.convertDpToPixel(5, getContext());

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}
}
