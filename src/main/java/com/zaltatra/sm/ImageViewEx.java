/*
 * Previews the current pen as a filled dot of the pen size, centred in the view, and frames it
 * with a rounded square when there is room.
 */
package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {

    private Paint mPointPaint;
    private RectF rcFrame;

    public ImageViewEx(Context context) {
        super(context);
        init();
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // One Paint serves both the dot and the frame; its colour is read from Settings.data once,
        // here, so a later pen colour change shows only in a newly created view.
        mPointPaint = new Paint();
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setColor(Settings.data.getPenColor());
        mPointPaint.setStrokeWidth(3);

        mPointPaint.setDither(true);
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);

        rcFrame = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square's side is the shorter view edge minus 10 dp; for a 100x80 px view at density
        // 2 it is 80-20=60, giving a frame from (20,10) to (80,70).
        float rectSize = Math.min(getWidth(),getHeight()) - (10f * Settings.DENSITY);
        rcFrame.set((getWidth()-rectSize)/2,(getHeight()-rectSize)/2,(getWidth()+rectSize)/2,(getHeight()+rectSize)/2);
        mPointPaint.setStyle(Paint.Style.FILL);
        // The radius is the raw pen size, not scaled by density, while the test below does scale
        // it.
        canvas.drawCircle(getWidth()/2,getHeight()/2, Settings.data.getPenSize(), mPointPaint);
        // With side 60 at density 2, 60-20-3=37 must exceed penSize*2, so pen sizes up to 18 get a
        // frame.
        if (rectSize - 10f*Settings.DENSITY - 3 > Settings.data.getPenSize()*Settings.DENSITY) {
            mPointPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rcFrame, 2f, 2f, mPointPaint);
        }
    }
}
