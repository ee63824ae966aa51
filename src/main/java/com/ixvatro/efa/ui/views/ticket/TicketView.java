/*
 * Draws one ticket as wrapped text: an optional units prefix, the ticket name, the fare and an
 * optional "or … units" suffix. drawTicket does both painting and measuring. With a null canvas it
 * only moves its cursor and returns the height used, and measureHeight relies on that. AppConfig
 * flags, together with the per-view hideTicketUnits and expandPrice, decide which parts appear and
 * where. The constructors read colors and sizes from a typed-array resource before initPaint
 * builds the two paints. setTicket only stores the reference and does not itself call invalidate
 * or requestLayout.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;

import org.acra.ErrorReporter;

/**
 * Ticket view able to render string representing one ticket.
 */
public class TicketView extends MdvCustomView {
	private Bitmap shoppingCart;
    private boolean expandPrice = false; // if set, the price is drawn right-aligned and followed by a line break
    private boolean hideTicketUnits = false; // if set, the ticket units information will not be shown

    private Ticket ticket = null;
    /**
     * discreetPaint draws the name and the units suffix and also sets the line height; boldPaint
     * draws the units prefix and the fare.
     */
    private Paint discreetPaint, boldPaint;

    /**
     * Read from the style array in every constructor: index 0 bold color, 1 discreet color, 2 bold
     * size, 3 discreet size.
     */
    private final int colorBold;
    private final int colorDiscreet;
    private final float fontSizeBold;
    private final float fontSizeDiscreet;

    public TicketView(Context context, int style) {
        super(context, null, style);

        // The style id names an array resource, not a theme style; any missing entry falls back to
        // red, 20 px or 16 px.
        TypedArray ar = context.getResources().obtainTypedArray(style);
        colorBold = ar.getColor(0, Color.RED);
        colorDiscreet = ar.getColor(1, Color.RED);
        fontSizeBold = ar.getDimension(2, 20);
        fontSizeDiscreet = ar.getDimension(3, 16);
        initPaint();
    }

    public TicketView(Context context, int style, Layout.Alignment alignment) {
        super(context, null, style);

        TypedArray ar = context.getResources().obtainTypedArray(style);
        colorBold = ar.getColor(0, Color.RED);
        colorDiscreet = ar.getColor(1, Color.RED);
        fontSizeBold = ar.getDimension(2, 20);
        fontSizeDiscreet = ar.getDimension(3, 16);
        initPaint();
    }

	public TicketView(Context context, AttributeSet attr) {
		super(context, attr);
        // The style attribute from XML is used as the id of the same kind of array as in the other
        // constructors.
        int style = attr.getStyleAttribute();

        TypedArray ar = context.getResources().obtainTypedArray(style);
        colorBold = ar.getColor(0, Color.RED);
        colorDiscreet = ar.getColor(1, Color.RED);
        fontSizeBold = ar.getDimension(2, 20);
        fontSizeDiscreet = ar.getDimension(3, 16);
        initPaint();
	}

    public TicketView(Context context, int style, boolean hideTicketUnits) {
        // The paints are already built by the time the flag is set, which is fine because the flag
        // only affects drawing.
        this(context, style);
        this.hideTicketUnits = hideTicketUnits;
    }

    /**
     * Returns the y just below the last line, or 0 with no ticket. If an exception occurs, ACRA
     * reports it and the cursorY reached so far is returned.
     */
    private int drawTicket(Canvas canvas, int targetWidth) {
		int x, y;
		int cursorX, cursorY;

		if (ticket == null) {
			return 0;
		}
		x = getPaddingLeft();
		y = getPaddingTop();
		cursorY = y;
		try {
			cursorX = 0;
            float unitWidth = 0.f;

			// ascent() is negative, so this adds two positive distances. The same height is used
			// for every line, even those drawn with boldPaint.
			int fontHeight = (int)(-this.discreetPaint.ascent() + this.discreetPaint.descent());

			// Drawing the Units (if available).
			cursorX = 0;
			// cursorY is a text baseline, so the first line sits one line height below the top
			// padding.
			cursorY = y + fontHeight;

            // Prefix mode draws the units in bold followed by "/", e.g. "3/" before the name, and
            // remembers that width.
            if(AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits) {
			    if (ticket.getUnits() !=null) {
			    	String units = ticket.getUnits() + "/";
				    if (canvas != null) {
                        canvas.drawText(units, x, cursorY, boldPaint);
					}
					cursorX += this.boldPaint.measureText(units);
                    unitWidth = this.boldPaint.measureText(units);
                }
            }

			// Each wrapped piece is moved to a new line when it would pass targetWidth from the
			// current cursor.
			ArrayList<String> res = TextHelper.wrapText(ticket.getName(), discreetPaint, targetWidth);
			for (String part : res) {
				int w = (int)this.discreetPaint.measureText(part);
				if (cursorX + w > targetWidth) {
					cursorX = 0;
					cursorY += fontHeight;
				}
				if (canvas != null) {
					canvas.drawText(part, x+cursorX, cursorY, this.discreetPaint);
				}
				// cursorX is set rather than added to. For example, a prefix width of 30 and a
				// piece width of 100 give 30 + 100 + 5 = 135.
				cursorX = (int) (w + unitWidth + 5);
			}

            // Second figure is the price
            if (ticket.getFare() > 0) {
                int w = (int)this.boldPaint.measureText(ticket.getFormattedFare());
				if ((cursorX+w) > targetWidth) {
					cursorX = 0;
					cursorY += fontHeight;
                }
				// An expanded price is right-aligned inside the right padding and ends the line,
				// so any suffix starts at column 0 on the next line.
				if (expandPrice) {
                	if (canvas != null) {
						canvas.drawText(ticket.getFormattedFare(), x + targetWidth - w - this.getPaddingRight(), cursorY, this.boldPaint);
					}
					cursorX = 0;
					cursorY += fontHeight;
                } else {
                    if (canvas != null) {
						canvas.drawText(ticket.getFormattedFare(), x + cursorX, cursorY, this.boldPaint);
					}
					cursorX += w + 5;
                }
            }
            // Suffix mode only, and skipped when the units are the string "0".
            if(!AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits) {
                if (ticket.getUnits() !=null && !ticket.getUnits().equals("0")) {
                    String units = I18n.get("or") + " " + getUnitsString(ticket.getUnits() + " ", ticket.getUnitName());
                    // The first width passed is the space left on the current line; the second is
                    // targetWidth - 20.
                    res = TextHelper.wrapText(units, discreetPaint, targetWidth - cursorX, targetWidth-20);

                    for (int i = 0; i < res.size(); i++) {
                        String part = res.get(i);
                        // The first piece continues the current line, and each later piece starts
                        // a new line at column 0.
                        if (i > 0) {
                            cursorX = 0;
                            cursorY += fontHeight;
                        }
                        if (canvas != null) {
                            canvas.drawText(part, x + cursorX, cursorY, this.discreetPaint);
                        }
                    }
                }
            }
            // 5 px gap below the last baseline.
            cursorY += 5;
        } catch (Exception e) {
			ErrorReporter r = ErrorReporter.getInstance();
			r.handleException(e);
		}
        return cursorY;
	}

    public Ticket getTicket() {
        return this.ticket;
	}

    /**
     * Fills the placeholders <value> and <unitName> in a localized template. For example,
     * "<value><unitName>" with "4 " and "zones" gives "4 zones". A null unitName clears its
     * placeholder.
     */
    protected String getUnitsString(String units, String unitName) {
        String template = I18n.get("Ticket.UnitsTemplate");
        String string = template;

        string = units!=null? string.replaceAll("<value>", units) : string.replaceAll("<units>", "");
        string = unitName!=null? string.replaceAll("<unitName>", unitName) : string.replaceAll("<unitName>", "");

        return string;
    }

	private void initPaint() {
		this.discreetPaint = new Paint();
		this.discreetPaint.setAntiAlias(true);
		this.discreetPaint.setColor(colorDiscreet);
		this.discreetPaint.setTextSize(fontSizeDiscreet);

		this.boldPaint = new Paint();
		this.boldPaint.setAntiAlias(true);
        this.boldPaint.setColor(colorBold);
        this.boldPaint.setTextSize(fontSizeBold);
	}

    public boolean isExpandPrice() {
        return this.expandPrice;
    }

	/**
	 * EXACTLY takes the spec size. Otherwise the ticket is laid out without drawing at the
	 * measured width, 5 more px are added, and AT_MOST then clamps the result.
	 */
	private int measureHeight(int measureSpec, int width) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
        	result = drawTicket(null, width);
            result += 5;

            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Assumes the name and fare share one line, separated by 5 px. Outside EXACTLY mode a view
     * without a ticket measures 0, as drawTicket does.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (ticket != null) {
            result = (int) this.discreetPaint.measureText(ticket.getName());
            int w = (int)this.boldPaint.measureText(ticket.getFormattedFare());
            result = result + 5 + w;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
            // The wrap width is the right edge of the clip rectangle; padding is not subtracted.
            int targetWidth = canvas.getClipBounds().right;

            drawTicket(canvas, targetWidth);
		} catch (Exception ex) {
			Log.e("TripView", "Exception while drawing: " + ex.toString());
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Width is measured first because the height depends on how the text wraps at that
            // width.
            int w = this.measureWidth(widthMeasureSpec);
            int h = this.measureHeight(heightMeasureSpec, w);
            setMeasuredDimension(w, h);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setExpandPrice(boolean expandPrice) {
        this.expandPrice = expandPrice;
    }

    public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}
}
