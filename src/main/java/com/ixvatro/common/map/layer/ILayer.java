/*
 * Defines the contract every map layer meets: visibility, size, scale and rotation, viewport
 * updates, separate drawing of layer and tooltips, a repaint flag and input handling. Extending
 * the heartbeat listener lets every layer also receive main-loop ticks.
 */
package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

public interface ILayer extends MainLoop.HeartbeatListener{
	
	public boolean isVisible();
	public void setScaleFactor(float factor);
	public void setVisible(boolean visible);
	public void setSize(int width, int height);
	public void drawLayer(Canvas c);
	public void drawTooltips(Canvas c);
	public void updateViewport(Odv center, int zoomlevel);
	public void setRotation(float rotation);
	public void setMoving(boolean moving);
	/**
	 * needsRepaint reports the flag that setNeedsRepaint raises.
	 */
	public boolean needsRepaint();
	public void setNeedsRepaint();
	public boolean onTouchEvent(MotionEvent event);
	public boolean onKeyDown(int keyCode, KeyEvent event);

	public void reset();
	
	public void setRotationCenter(int rotationCenterX, int rotationCenterY);
}
