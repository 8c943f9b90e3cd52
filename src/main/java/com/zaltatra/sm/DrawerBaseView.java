/*
 * Holds the state shared by drawing views: an offscreen bitmap with its canvas, a stroke paint and
 * a dot paint, and the page being shown. drawAll replays every stored line of the page onto that
 * canvas. Subclasses must create the paints, the canvas and pageData before calling reloadPainter
 * or drawAll.
 */
package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

public class DrawerBaseView extends View {
    protected Canvas mCanvas;
    protected Paint mBitmapPaint;
    protected Paint mDotPaint;
    protected Bitmap mBitmap;
    protected Bitmap bgr;

    protected DataPage pageData;
    protected int penColor;
    protected int penSize;

    public DrawerBaseView(Context c) {
        super(c);
    }

    /**
     * Both paints share color and width; the stroke paint outlines paths, and the fill paint draws
     * single-point lines as dots.
     */
    protected void reloadPainter(){
        mBitmapPaint.setColor(penColor);
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);
        mBitmapPaint.setStyle(Paint.Style.STROKE);
        mBitmapPaint.setStrokeWidth(penSize);
        mBitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        mBitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        mDotPaint.setColor(penColor);
        mDotPaint.setAntiAlias(true);
        mDotPaint.setDither(true);
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setStrokeWidth(penSize);
        mDotPaint.setStrokeJoin(Paint.Join.ROUND);
        mDotPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Replays lines in list order, so later lines paint over earlier ones. Point coordinates come
     * from Util.getPtValue with the given scaleMode, and the paints are rebuilt only when a line's
     * color or size differs from the current ones.
     */
    protected void drawAll(int scaleMode) {
        Path mPath = new Path();
        for (int i = 0; i< pageData.lines.size(); i++) {
            ArrayList<DataPage.Line.Pt> points = pageData.lines.get(i).points;
            int color = pageData.lines.get(i).penColor;
            int size = pageData.lines.get(i).penSize;
            //Scale modes above 1 halve the pen size
            if (scaleMode > 1) {
                // Integer division, so a stored size of 9 draws at 4.
                size /= 2;
            }
            if ((color != penColor || size != penSize))
            {
                penColor = color;
                penSize = size;
                reloadPainter();
            }
            if (points.size() > 1){
                mPath.reset();
                float prevX = Util.getPtValue(points, 0, Settings.AXIS_X, scaleMode);
                float prevY = Util.getPtValue(points, 0, Settings.AXIS_Y, scaleMode);
                mPath.moveTo(prevX, prevY);
                for (int j = 1; j<points.size(); j++) {
                    float x = Util.getPtValue(points, j, Settings.AXIS_X, scaleMode);
                    float y = Util.getPtValue(points, j, Settings.AXIS_Y, scaleMode);
                    // Each stored point becomes the control point of a quadratic segment ending at
                    // the midpoint to the next, which smooths corners. For points
                    // (0,0),(10,0),(10,10) the path is moveTo(0,0), quadTo(0,0,5,0),
                    // quadTo(10,0,10,5), then lineTo(10,10).
                    mPath.quadTo(prevX, prevY, (x + prevX)/2, (y + prevY)/2);
                    prevX = x;
                    prevY = y;
                }
                mPath.lineTo(prevX, prevY);
                mCanvas.drawPath(mPath,  mBitmapPaint);
            }else if (points.size() == 1){
                // The dot radius is the line's pen size, already halved for scale modes above 1.
                mCanvas.drawCircle(Util.getPtValue(points, 0, Settings.AXIS_X, scaleMode), Util.getPtValue(points, 0, Settings.AXIS_Y, scaleMode), penSize, mDotPaint);
            }
        }
        // Restores the user's current pen after the replay, so the next live stroke is not drawn
        // with the last replayed line's color or size.
        penColor = Settings.data.getPenColor();
        penSize = Settings.data.getPenSize();
        reloadPainter();
    }

}
