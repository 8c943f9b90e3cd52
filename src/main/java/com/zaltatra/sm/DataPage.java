/*
 * Serializable strokes of one page: an id matching its board preview, an alarm string, and lines,
 * each with pen color, size and ordered points. addLine starts a Line and makes it current, and
 * later addPoint calls append to that line, so addPoint needs an earlier addLine. Line and Pt are
 * inner classes, so each instance refers to its enclosing object.
 */
package com.zaltatra.sm;

import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;

public class DataPage  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String alarmDT = "";
	public String reserved_2 = "";
	public String reserved_3 = "";
	public String reserved_4 = "";
	public String reserved_5 = "";
	
	public ArrayList<Line> lines = new ArrayList<Line>();

	public class Line  implements Serializable {
		private static final long serialVersionUID = 1L;

		public int penColor; 
		public int penSize;
		
		public ArrayList<Pt> points = new ArrayList<Pt>();
		
		public Line(int c, int s){
			penColor = c;
			penSize = s;
		}
		
		public void addPoint(int x, int y){
			points.add( new Pt(x, y) );
		}
		
		public class Pt  implements Serializable {
			private static final long serialVersionUID = 1L;

			public int x; 
			public int y;
			
			public Pt(int x, int y){
				this.x = x;
				this.y = y;
			}
			
			public Point getPoint(){
				return new Point(x,y);
			}
		}
	}
	
	public Line line;
	
	public void addLine(int penColor, int penSize){
		line = new Line(penColor, penSize);
		lines.add(line);
	}
	
	public void addPoint(Point p){
		line.addPoint(p.x, p.y);
	}
	
}
