/*
 * Builds a text mesh from a shared stroke-font table: loadFont fills a static map from a resource
 * of "key=value" lines, and each character becomes a RouteMesh through its "x,y" points, placed
 * one unit further along x. loadFont must run first, since a character missing from the map makes
 * createMesh throw.
 */
package com.ixvatro.common.opengl.opengl20.font;

import android.app.Activity;

import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Route;

import java.util.HashMap;

public class Mdv3DFont extends Mesh{
	
	private final Group root;
	private final float thickness;
	
	public Mdv3DFont(String text)
	{
		this.root= new Group();
		this.thickness = 0.1f;
		
		for (int i=0;i<text.length();i++)
		{
			String buchstabe = text.substring(i,i+1);
			Mesh m = createMesh(buchstabe);
			m.setPosition(i,0,0);
			this.root.addChild(m);
		}
	}
	
	private static HashMap<String,String> fontDescription = new HashMap<String,String>();
	
	public static void loadFont(Activity context,int resid) 
	{
		fontDescription.clear();
	    String[] lines = TextHelper.loadResToString(resid, context).split("\n");
	    for (String line : lines) {
          String[] columns = line.split("=");
          fontDescription.put(columns[0],columns[1]);
        }
	}
	
	protected Mesh createMesh(String buchstabe)
	{
		Route r = new Route();
		// Points are separated by single spaces, each written as "x,y".
		String[] points = fontDescription.get(buchstabe).split(" ");
		for (int i=0;i<points.length;i++)
		{
			String[] koords = points[i].split(",");
			float x = Float.parseFloat(koords[0]);
			float y = Float.parseFloat(koords[1]);
			r.addPoint(x, y);
		}
		return new RouteMesh(r,thickness);
	}

	
}
