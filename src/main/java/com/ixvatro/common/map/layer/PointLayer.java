package com.ixvatro.common.map.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pins on the map, each an Odv with its icon drawn at an anchor (0.5, 0.5 = centred; 0.4, 1 = the
 * tip of a pin). A tap on a pin opens its tooltip (or, with Map_ShowStopList_OnClick and a
 * delegate, the delegate's stop list); a tap on the tooltip or one of its items tells the
 * tooltip listener. With Map_ModalTooltip an open tooltip takes every touch until a tap outside
 * closes it. The layer's gesture listener turns a long press on the free map into a map position
 * for the map view's ContextMenuListener (or, if that does not handle it, a tooltip with the
 * context menu items), and, on a layer whose points are movable, a long press on a pin starts
 * dragging it: the delegate moves its icon, and the drop hands the new position to
 * delegate.reCalculate.
 */
public class PointLayer extends RotatableLayer {

	/**
	 * What the app does with the pins of a calculated route.
	 */
	public interface TooltipDialogDelegate {
		/**
		 * Shows the dragged pin's icon under the finger (called for each touch of the drag).
		 */
		void movePointIcon(Bitmap icon, MotionEvent event, Odv odv);

		/**
		 * The dragged pin was dropped at a new position.
		 */
		void reCalculate(Odv dropped, Odv previous);

		void showTripStopsDialog(Odv odv);
	}

	/**
	 * A point of the layer and where it was last drawn.
	 */
	public static class InteractablePoint {
		public Odv odv;
		public int pixelX;
		public int pixelY;
		final float anchorX;
		final float anchorY;
		final boolean onTop;

		InteractablePoint(Odv odv, boolean onTop, float anchorX, float anchorY) {
			this.odv = odv;
			this.onTop = onTop;
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}

		public double[] getPointCoords() {
			return new double[] { odv.getCoordX(), odv.getCoordY() };
		}

		public List<String> getPointTags() {
			return odv.getTags();
		}
	}

	private static final float DOT_RADIUS_DP = 6;

	/** Set by the app: its pins belong to a calculated route. */
	public boolean afterCalculation = false;
	/** The pin being dragged (hidden while it is dragged). */
	public Odv movingOdv = null;

	private final Context context;
	private final boolean pointsMovable;
	private final ArrayList<InteractablePoint> points = new ArrayList<InteractablePoint>();
	private volatile boolean moving = false;
	private MapSurfaceView mapView;
	private TooltipListener tooltipListener;
	private List<TooltipItem> tooltipItems;
	private List<TooltipItem> contextMenuItems;
	private boolean navigationLinks = false;
	private TooltipDialogDelegate delegate;
	private volatile boolean exclusiveLock = false;
	private InteractablePoint dragged;
	private Tooltip tooltip;
	private InteractablePoint tooltipPoint;
	private float downX, downY;
	private boolean tapCandidate = false;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint itemPaint;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable tooltipBackground;
	private final int padding;
	private final int touchSlop;
	private final float density;

	/**
	 * @param tooltipStyle style of the tooltips (text colour and size, background, padding)
	 * @param pointsMovable pins can be dragged to a new position (with a delegate)
	 */
	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean pointsMovable) {
		super(config);
		this.context = context;
		this.pointsMovable = pointsMovable;
		density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// attributes in ascending order of their ids, as obtainStyledAttributes needs them
		TypedArray style = context.obtainStyledAttributes(tooltipStyle, new int[] { android.R.attr.textSize,
				android.R.attr.textColor, android.R.attr.background, android.R.attr.padding });
		textPaint.setTextSize(style.getDimension(0, 15 * density));
		textPaint.setColor(style.getColor(1, Color.BLACK));
		tooltipBackground = style.getDrawable(2);
		padding = style.getDimensionPixelSize(3, (int) (8 * density));
		style.recycle();
		itemPaint = new Paint(textPaint);
		itemPaint.setFakeBoldText(true);
		dotPaint.setColor(0xFF1565C0);
	}

	public Context getContext() {
		return context;
	}

	public void setMyMapView(MapSurfaceView mapView) {
		this.mapView = mapView;
	}

	// --- points

	public void addPoint(Odv odv) {
		addPoint(odv, false);
	}

	/**
	 * @param onTop draw the point above (and hit it before) the points added without
	 */
	public void addPoint(Odv odv, boolean onTop) {
		addPoint(odv, onTop, 0.5f, 0.5f);
	}

	/**
	 * @param anchorX part of the icon's width left of the point
	 * @param anchorY part of the icon's height above the point
	 */
	public void addPoint(Odv odv, boolean onTop, float anchorX, float anchorY) {
		InteractablePoint p = new InteractablePoint(odv, onTop, anchorX, anchorY);
		synchronized (points) {
			int index = points.size();
			while (!onTop && index > 0 && points.get(index - 1).onTop)
				index--;
			points.add(index, p);
		}
		setNeedsRepaint(true);
	}

	/**
	 * The points in drawing order; also the lock for changing them.
	 */
	public ArrayList<InteractablePoint> getPoints() {
		return points;
	}

	public boolean containsPoint(Odv odv) {
		synchronized (points) {
			for (InteractablePoint p : points) {
				if (p.odv.equals(odv))
					return true;
			}
		}
		return false;
	}

	public void removeAll() {
		synchronized (points) {
			points.clear();
		}
		closeTooltip();
		setNeedsRepaint(true);
	}

	public void removePointWithTag(String tag) {
		synchronized (points) {
			for (Iterator<InteractablePoint> it = points.iterator(); it.hasNext();) {
				InteractablePoint p = it.next();
				if (p.odv.getTags().contains(tag)) {
					it.remove();
					if (p == tooltipPoint)
						closeTooltip();
				}
			}
		}
		setNeedsRepaint(true);
	}

	// --- tooltips

	public void setTooltipListener(TooltipListener listener) {
		this.tooltipListener = listener;
	}

	/**
	 * Items shown in every point's tooltip; null for none.
	 */
	public void setTooltipItems(List<TooltipItem> items) {
		this.tooltipItems = items;
	}

	/**
	 * Items of the tooltip that a long press on the free map opens when the map view's
	 * ContextMenuListener does not handle it.
	 */
	public void setContextMenuItems(List<TooltipItem> items) {
		this.contextMenuItems = items;
	}

	/**
	 * Tooltips get two items that open the previous and the next point's tooltip.
	 */
	public void setTooltipHasNavigationLinks(boolean navigationLinks) {
		this.navigationLinks = navigationLinks;
	}

	public void setTooltipDelegate(TooltipDialogDelegate delegate) {
		this.delegate = delegate;
	}

	private void openTooltip(InteractablePoint p) {
		List<TooltipItem> items = new ArrayList<TooltipItem>();
		if (tooltipItems != null)
			items.addAll(tooltipItems);
		if (navigationLinks) {
			items.add(new TooltipItem(context.getString(R.string.map_tooltip_previous)));
			items.add(new TooltipItem(context.getString(R.string.map_tooltip_next)));
		}
		showTooltip(new Tooltip(p.odv, items), p);
	}

	private void showTooltip(Tooltip t, InteractablePoint p) {
		tooltip = t;
		tooltipPoint = p;
		if (tooltipListener != null)
			tooltipListener.onTooltipOpened(t);
		setNeedsRepaint(true);
	}

	private void closeTooltip() {
		if (tooltip != null) {
			tooltip = null;
			tooltipPoint = null;
			setNeedsRepaint(true);
		}
	}

	/**
	 * Lays the open tooltip out above its point's icon (a context menu above its position).
	 */
	private void layoutTooltip() {
		Odv anchor = tooltipPoint != null ? tooltipPoint.odv : tooltip.getOdv();
		float[] p = new float[2];
		toScreen(anchor.getCoordX(), anchor.getCoordY(), p);
		Bitmap icon = anchor.getIcon();
		float top = tooltipPoint != null && icon != null ? p[1] - tooltipPoint.anchorY * icon.getHeight() : p[1];
		tooltip.layout(p[0], top, textPaint, padding);
	}

	private void onTooltipTapped(Tooltip t, int hit) {
		int navigation = navigationLinks && tooltipPoint != null ? t.getItems().size() - 2 : Integer.MAX_VALUE;
		closeTooltip();
		if (hit == Tooltip.BODY) {
			if (tooltipListener != null)
				tooltipListener.onTooltipClicked(t);
		} else if (hit >= navigation) {
			showNeighbour(t, hit == navigation ? -1 : 1);
		} else if (tooltipListener instanceof TooltipItemClickListener) {
			((TooltipItemClickListener) tooltipListener).onTooltipItemClicked(t, t.getItems().get(hit), hit);
		}
	}

	private void showNeighbour(Tooltip t, int step) {
		InteractablePoint next = null;
		synchronized (points) {
			for (int i = 0; i < points.size() && next == null; i++) {
				if (points.get(i).odv == t.getOdv())
					next = points.get(((i + step) % points.size() + points.size()) % points.size());
			}
		}
		if (next != null) {
			if (mapView != null)
				mapView.setViewport(next.odv);
			openTooltip(next);
		}
	}

	// --- touches

	/**
	 * The topmost visible point whose icon (or dot) covers the pixel, with the touch slop around
	 * it.
	 */
	InteractablePoint hit(float x, float y) {
		float[] p = new float[2];
		synchronized (points) {
			for (int i = points.size() - 1; i >= 0; i--) {
				InteractablePoint ip = points.get(i);
				if (!ip.odv.isVisible())
					continue;
				toScreen(ip.odv.getCoordX(), ip.odv.getCoordY(), p);
				Bitmap icon = ip.odv.getIcon();
				float w = icon != null ? icon.getWidth() : 2 * DOT_RADIUS_DP * density;
				float h = icon != null ? icon.getHeight() : 2 * DOT_RADIUS_DP * density;
				float ax = icon != null ? ip.anchorX : 0.5f, ay = icon != null ? ip.anchorY : 0.5f;
				float left = p[0] - ax * w, top = p[1] - ay * h;
				if (x >= left - touchSlop / 2 && x <= left + w + touchSlop / 2 && y >= top - touchSlop / 2
						&& y <= top + h + touchSlop / 2)
					return ip;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (exclusiveLock) {
			if (dragged != null)
				drag(event);
			return true;
		}
		boolean modal = tooltip != null && AppConfig.getInstance().Map_ModalTooltip;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapCandidate = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
				tapCandidate = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			tapCandidate = false;
			break;
		case MotionEvent.ACTION_UP:
			if (tapCandidate) {
				tapCandidate = false;
				return onTap(event.getX(), event.getY()) || modal;
			}
			break;
		}
		return modal;
	}

	private boolean onTap(float x, float y) {
		if (tooltip != null) {
			layoutTooltip();
			Tooltip t = tooltip;
			int hit = t.hit(x, y);
			if (hit != Tooltip.OUTSIDE) {
				onTooltipTapped(t, hit);
				return true;
			}
			closeTooltip();
		}
		InteractablePoint p = hit(x, y);
		if (p == null)
			return false;
		if (delegate != null && AppConfig.getInstance().Map_ShowStopList_OnClick)
			delegate.showTripStopsDialog(p.odv);
		else
			openTooltip(p);
		return true;
	}

	/**
	 * Long presses of the map view's gesture detector.
	 */
	public GestureDetector.OnGestureListener getGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				PointLayer.this.onLongPress(e);
			}
		};
	}

	private void onLongPress(MotionEvent e) {
		if (exclusiveLock)
			return;
		// the lift that ends the long press is no tap
		tapCandidate = false;
		InteractablePoint p = hit(e.getX(), e.getY());
		if (p != null) {
			if (pointsMovable && delegate != null)
				startDrag(p, e);
			return;
		}
		if (mapView == null)
			return;
		Odv location = toWorld(e.getX(), e.getY());
		location.setType(Odv.TYPE_ODV_COORD);
		Odv topLeft = toWorld(0, 0);
		MapSurfaceView.ContextMenuListener listener = mapView.getContextMenuListener();
		boolean handled = listener != null
				&& listener.onContextMenuShown(mapView, location, topLeft.getCoordX(), topLeft.getCoordY());
		if (!handled && contextMenuItems != null && !contextMenuItems.isEmpty())
			showTooltip(new Tooltip(location, contextMenuItems), null);
	}

	private void startDrag(InteractablePoint p, MotionEvent e) {
		closeTooltip();
		acquireExclusiveTouchEventLock(true);
		dragged = p;
		movingOdv = p.odv;
		p.odv.setVisible(false);
		setNeedsRepaint(true);
		delegate.movePointIcon(p.odv.getIcon(), e, p.odv);
	}

	private void drag(MotionEvent event) {
		InteractablePoint p = dragged;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			delegate.movePointIcon(p.odv.getIcon(), event, p.odv);
			break;
		case MotionEvent.ACTION_UP:
			dragged = null;
			Odv dropped = toWorld(event.getX(), event.getY());
			dropped.setType(Odv.TYPE_ODV_COORD);
			delegate.movePointIcon(p.odv.getIcon(), event, p.odv);
			delegate.reCalculate(dropped, p.odv);
			break;
		case MotionEvent.ACTION_CANCEL:
			dragged = null;
			p.odv.setVisible(true);
			acquireExclusiveTouchEventLock(false);
			setNeedsRepaint(true);
			break;
		}
	}

	/**
	 * While locked, the layer takes every touch of the map (a pin is being dragged or its drop is
	 * being handled).
	 */
	public void acquireExclusiveTouchEventLock(boolean lock) {
		exclusiveLock = lock;
		InteractablePoint d = dragged;
		if (!lock && d != null) {
			// a drag cut short shows its pin again
			d.odv.setVisible(true);
			dragged = null;
		}
	}

	public boolean isMoving() {
		return moving;
	}

	@Override
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	// --- viewport and drawing

	@Override
	public void drawLayer(Canvas canvas) {
		float[] p = new float[2];
		synchronized (points) {
			for (InteractablePoint ip : points) {
				if (!ip.odv.isVisible())
					continue;
				toScreen(ip.odv.getCoordX(), ip.odv.getCoordY(), p);
				ip.pixelX = (int) p[0];
				ip.pixelY = (int) p[1];
				Bitmap icon = ip.odv.getIcon();
				if (icon != null && !icon.isRecycled())
					canvas.drawBitmap(icon, p[0] - ip.anchorX * icon.getWidth(), p[1] - ip.anchorY * icon.getHeight(), null);
				else
					canvas.drawCircle(p[0], p[1], DOT_RADIUS_DP * density, dotPaint);
			}
		}
	}

	@Override
	public void drawTooltips(Canvas canvas) {
		if (tooltip != null) {
			layoutTooltip();
			tooltip.draw(canvas, textPaint, itemPaint, tooltipBackground, padding);
		}
	}

	/**
	 * Closes the tooltip and ends a drag.
	 */
	@Override
	public void reset() {
		closeTooltip();
		if (dragged != null)
			acquireExclusiveTouchEventLock(false);
		dragged = null;
		tapCandidate = false;
		setNeedsRepaint(true);
	}
}
