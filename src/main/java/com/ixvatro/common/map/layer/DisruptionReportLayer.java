/*
 * Shows disruption reports from the global value "Reports" as icon points at the stops each report
 * references. The point set is rebuilt once the map stops moving. Points that already exist for a
 * stop are carried over, and new ones get a disruption icon and a description.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.Iterator;

public class DisruptionReportLayer extends PointLayer{

	public DisruptionReportLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
	}

	@Override
	public void setMoving(boolean moving) {
		// Rebuilds only on the transition from moving to stopped, so repeated setMoving(false)
		// calls do not redo the work.
		boolean currentlyMoving = isMoving();
		super.setMoving(moving);
		if (currentlyMoving && !moving) {
			updateReports();
		}
	}
	
	/**
	 * Linear search by equalsIgnoreName; returns the first matching point, or null.
	 */
	private InteractablePoint getPointFromOdv(ArrayList<InteractablePoint> points, Odv o) {
		Iterator<InteractablePoint> iter = points.iterator();
		while (iter.hasNext()){
			InteractablePoint p = iter.next();
			if (p.odv.equalsIgnoreName(o)) {
				return p;
			}
		}
		return null;
	}
	
	protected void updateReports() {
		// Snapshots the current points before removeAll clears them, so existing points can be
		// reused instead of recreated.
		ArrayList<InteractablePoint> oldPoint = new ArrayList<InteractablePoint>();
		oldPoint.addAll(getPoints());
		
		removeAll();
		
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		if (reports != null) {
			for (Report r:reports){
				// Reports without referenced lines are skipped; only the first line labels the
				// description.
				if (r.getReferencedLines().size() > 0){
					Line line = r.getReferencedLines().get(0);
					
					ArrayList<Odv> stops = r.getReferencedStops();
					for (Odv o:stops){
						InteractablePoint p = getPointFromOdv(oldPoint, o);
						if (p != null){
							getPoints().add(p);
						}
						else {
							o.setIcon(ImageHelper.getBitmap(getContext(), "delay_on_map"));
							// Description format is "<line name> <direction>: <report text>".
							String desc = line.getName() + " " + line.getDirection() + ": ";
							desc += r.getViewDescription();
							o.setDescription(desc);
							addPoint(o);
						}
					}
				}
			}
		}
		setNeedsRepaint();
	}
}
