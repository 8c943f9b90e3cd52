/*
 * Touch-driven drawing surface over a page. In pen mode each gesture appends a new line to
 * pageData, drawn live as mPath and committed to the offscreen bitmap when the finger lifts. In
 * erase mode a touch removes the first line that has a point inside a square around the finger.
 * Lines removed by undo or erase go onto redoList, which any new stroke clears. Stored points are
 * in portrait coordinates and are rotated when the screen is landscape. Every state change is
 * reported through refreshGui, and the host reads isModified to decide whether to save.
 */
package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;

import java.util.ArrayList;

public class DrawerView extends DrawerBaseView {
    //User data
    private int fingerOffsetX = 0;
    private int fingerOffsetY = 0;

    //Drawing data
    private Path mPath;

    /**
     * Previous touch point in screen coordinates; it is the control point of the next live quad
     * segment.
     */
    private float mX, mY;

    /**
     * Where the current stroke began; set to -1 once the stroke ends.
     */
    private int lineStartX, lineStartY;

    private boolean isEraseMode;

    private Rect rcBgr, rcDst;

    public boolean isModified;

    private ArrayList<DataPage.Line> redoList;
    private CountDownTimer eraseTimer = null;

    public DrawerView(Context c, DataPage pageData, OnGuiChangedListener l) {
        super(c);
        this.pageData = pageData;
        mGuiChangeListener = l;        //to change GUI
        // Settings.SCREEN_X and SCREEN_Y must already hold the display size, since the bitmap is
        // created from them.
        clearScreen();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mDotPaint = new Paint(Paint.DITHER_FLAG);
        mPath = new Path();

        penSize = Settings.data.getPenSize();
        penColor = Settings.data.getPenColor();
        reloadPainter();
        redoList = new ArrayList<DataPage.Line>();

        isModified = false;
        setDrawingCacheEnabled(true);
    }

    private void clearScreen() {
        mBitmap = Bitmap.createBitmap(Settings.SCREEN_X, Settings.SCREEN_Y, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw order is background scaled to the full screen, then committed strokes, then the
        // stroke still in progress.
        canvas.drawBitmap(bgr, rcBgr, rcDst, null);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mBitmapPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        Point point = new Point(x+fingerOffsetX, y+fingerOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!isEraseMode) drawLineStart(point);
                else cancelEraseTimer();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isEraseMode) drawLineContinue(point);
                else erasePt(point);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isEraseMode) drawLineStop(point);
                else {
                    erasePt(point);
                    //Switch back to the pen shortly after erasing
                    cancelEraseTimer();
                    // A new one-second timer starts after every lifted erase touch.
                    startEraseAutodisable();
                }
                invalidate();
                break;
        }
        return true;
    }

    //The finger touch begin location
    private void drawLineStart(Point pt){
        lineStartX = pt.x;
        lineStartY = pt.y;

        mX = pt.x;
        mY = pt.y;
        mPath.reset();
        mPath.moveTo(pt.x, pt.y);

        // A new line is opened before its first point is added, so addPoint has a line to append
        // to.
        pageData.addLine(penColor,penSize);
        pageData.addPoint(convertToPortraitPoint(pt));
    }

    //Finger is moving within view bound
    private void drawLineContinue(Point pt){
        // The live path uses screen coordinates, while the stored point is converted to portrait.
        mPath.quadTo(mX, mY, (pt.x + mX) / 2, (pt.y + mY) / 2);
        mX = pt.x;
        mY = pt.y;
        pageData.addPoint(convertToPortraitPoint(pt));
    }

    //Finger is up at a location
    private void drawLineStop(Point pt){

        // A tap with no movement becomes a dot. It already holds its single point from
        // drawLineStart; a stroke that moved and came back to its start stays a line.
        if (mPath.isEmpty() || (lineStartX == pt.x && lineStartY == pt.y && pageData.line.points.size() == 1)){
            mCanvas.drawCircle(pt.x, pt.y, penSize, mDotPaint);
        }else {
            mPath.lineTo(mX, mY);
            pageData.addPoint(convertToPortraitPoint(pt));

            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mBitmapPaint);
        }

        // kill this so we don't double draw
        mPath.reset();

        // -1 marks that no stroke is in progress.
        lineStartX = lineStartY = -1;

        //Set modified data is true, when need to save
        isModified = true;
        //Undo/redo
        redoList.clear();
        refreshGui();
    }


    //Interface to other class
    public void setEraseMode(boolean isErase){
        isEraseMode = isErase;
        refreshGui();
        invalidate();
    }

    //Events interaction with other UI
    public interface OnGuiChangedListener{
        public void guiChanged();
    }

    private OnGuiChangedListener mGuiChangeListener;
    private void refreshGui(){
        if (mGuiChangeListener != null) mGuiChangeListener.guiChanged();
    }

    public void onUndo() {
        // Index of the last line; with no lines, num is -1 and nothing happens.
        int num = pageData.lines.size() - 1;
        if (num >= 0 ){
            redoList.add(pageData.lines.get(num));
            pageData.lines.remove(num);
            isModified = true;
            // The bitmap cannot drop a single stroke, so undo allocates a blank one and replays
            // every remaining line.
            clearScreen();
            drawAll(1);
            invalidate();  //Need reload view
            refreshGui();
        }
    }

    public void onRedo() {
        int num = redoList.size() - 1;
        if (num >= 0 ){
            pageData.lines.add(redoList.get(num));
            redoList.remove(num);
            isModified = true;
            clearScreen();
            drawAll(1);
            invalidate();  //Need reload view
            refreshGui();
        }
    }

    public boolean isEraseMode(){
        return isEraseMode;
    }

    public boolean isShowUndo(){
        return pageData.lines != null && pageData.lines.size() > 0;
    }

    public boolean isShowRedo(){
        return redoList.size() > 0;
    }

    /**
     * Loads the background for the orientation, reads the finger offsets, and sets the source and
     * target rectangles used by onDraw. It then replays the page onto the current bitmap.
     */
    public void setPortraitOffset(boolean isPortrait){
            if (isPortrait){
                bgr =  BitmapFactory.decodeResource(getContext().getResources(), R.drawable.block_port);
            }else{
                bgr =  BitmapFactory.decodeResource(getContext().getResources(), R.drawable.block_land);
            }
            fingerOffsetX = Settings.getFingerOffsetX();
            fingerOffsetY = Settings.getFingerOffsetY();
            rcBgr = new Rect(0, 0, bgr.getWidth() , bgr.getHeight());
            rcDst = new Rect(0, 0, Settings.SCREEN_X , Settings.SCREEN_Y);
            drawAll(1);
            invalidate();  //Need reload view
            refreshGui();
    }

    //Event of erase mode
    private void erasePt(Point pt){
        // Raised on every erase event, even when no line is hit.
        Settings.isDataModified = true;
        pt = convertToPortraitPoint(pt);
        // Square eraser centred on the converted point, with sides of 2 × ERASER_SIZE;
        // Rect.contains includes the left and top edges but not the right and bottom ones.
        Rect rc = new Rect(pt.x - Settings.ERASER_SIZE, pt.y - Settings.ERASER_SIZE, pt.x + Settings.ERASER_SIZE, pt.y + Settings.ERASER_SIZE);
        for (int i = 0; i< pageData.lines.size(); i++){
            ArrayList<DataPage.Line.Pt> points = pageData.lines.get(i).points;
            for (int j = 0; j< points.size(); j++){
                Point p = points.get(j).getPoint();
                if (rc.contains(p.x,p.y)){
                    redoList.add(pageData.lines.get(i));
                    // Returns after the first hit, so each touch event removes at most one line,
                    // and the removed line can be restored by redo.
                    pageData.lines.remove(i);
                    isModified = true;
                    clearScreen();
                    drawAll(1);
                    refreshGui();
                    return;
                }
            }
        }
    }

    private void startEraseAutodisable(){
        // Fires once, about a second after the last erase touch ends.
        eraseTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                setEraseMode(false);
                // Re-applies the saved pen color and size and writes them back to Settings.data.
                setPenParams(Settings.data.getPenColor(), Settings.data.getPenSize());
            }

        };
        eraseTimer.start();
    }

    private void cancelEraseTimer(){
        if (eraseTimer != null)
        {
            eraseTimer.cancel();
            eraseTimer = null;
        }
    }

    public void setPenParams(int color, int size){
        penSize = size;
        Settings.data.setPenSize(penSize);
        penColor = color;
        Settings.data.setPenColor(penColor);
        reloadPainter();
    }

    /* Processing location depends on portrait/land */

    //Convert point to portrait point for saving in file
    //If the current is land, rotate 90o clockwise
    private Point convertToPortraitPoint(Point pt){
        // In landscape the point is rotated into portrait space: with SCREEN_Y 720, touch
        // (300,100) is stored as (620,300).
        if (! Settings.isPortrait()){
            Point newPt = new Point(pt);
            newPt.y = pt.x;
            newPt.x = Settings.SCREEN_Y - pt.y;
            return newPt;
        }
        return pt;
    }


}
