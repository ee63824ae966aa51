package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.efa.basic.Route;

/**
 * Stand-in for the OpenGL ES 2.0 renderer's mesh of a route drawn as a band of the given
 * thickness, which is not rebuilt: it only keeps the route and the thickness.
 */
public class RouteMesh extends Mesh {

	private final Route route;
	private final float thickness;

	public RouteMesh(Route route, float thickness) {
		this.route = route;
		this.thickness = thickness;
	}
}
