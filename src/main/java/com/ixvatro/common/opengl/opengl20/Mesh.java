package com.ixvatro.common.opengl.opengl20;

/**
 * Stand-in for a mesh of the OpenGL ES 2.0 renderer, which is not rebuilt (the map draws with a
 * Canvas): it only keeps its position. Only the 3D font (Mdv3DFont, which nothing uses) builds
 * meshes.
 */
public class Mesh {

	private float x, y, z;

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
