package com.ixvatro.common.opengl.opengl20;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a node of the OpenGL ES 2.0 renderer's scene, which is not rebuilt: it only holds
 * its child meshes.
 */
public class Group extends Mesh {

	private final List<Mesh> children = new ArrayList<Mesh>();

	public void addChild(Mesh mesh) {
		children.add(mesh);
	}
}
