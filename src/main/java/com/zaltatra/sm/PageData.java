/*
 * Serializable legacy page model holding a page id, a position and a list of strokes, each stroke
 * a pen colour, a size and ordered points. addLine starts a new stroke and makes it current, and
 * addPoint appends to that current stroke, so points must follow an addLine. Settings.loadData
 * reads these objects only to copy them into the newer storage.
 */
package com.zaltatra.sm;

import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;

public class PageData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int pagePosX;
    public int pagePosY;
    public String reserved_1 = "";
    public String reserved_2 = "";
    public String reserved_3 = "";
    public String reserved_4 = "";
    public String reserved_5 = "";
    public Line line;
    public ArrayList<Line> lines = new ArrayList<>();

    PageData() {}

    /**
     * Line and MyPoint are inner, not static, classes, so each instance holds a reference to its
     * enclosing object, and serializing one also serializes that object.
     */
    public class Line implements Serializable {
        private static final long serialVersionUID = 1L;

        public int penColor;
        public int penSize;

        public ArrayList<MyPoint> points = new ArrayList<>();

        Line (int penColor, int penSize) {
            this.penColor = penColor;
            this.penSize = penSize;
        }

        void addPoint(int x, int y) {
            points.add(new MyPoint(x, y));
        }

        public class MyPoint implements Serializable {
            private static final long serialVersionUID = 1L;

            public int x;
            public int y;

            MyPoint(int x, int y) {
                this.x = x;
                this.y = y;
            }
            Point getPoint() { return new Point(x,y);}
        }


    }

    void addLine(int penColor, int penSize) {
        line = new Line(penColor,penSize);
        lines.add(line);
    }

    /**
     * line is null until the first addLine, so calling this first throws NullPointerException.
     */
    void addPoint(Point point) {
        line.addPoint(point.x,point.y);
    }
}
