/*
 * Shows one stored page as a draggable thumbnail inside a FrameLayout, drawn as a shared
 * background, the page bitmap, an optional alarm strip and a 1 px frame. The stored position is an
 * absolute top-left in screen pixels. loadAbsToRel turns it into layout margins, and loadRelToAbs
 * turns margins back, so a drag edits margins and release writes the absolute value back into
 * pageData. During a drag the view reports to a PageClickObserver when it enters or leaves a
 * corner delete zone. On release it either opens the page (a tap) or, if released in that zone,
 * asks the observer to delete it. blinkIfAlarm keeps a Handler chain running that flips the alarm
 * colours while an alarm is due.
 */
package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Calendar;

public class BoardPage extends View {
    
    /**
     * Every callback gets the id passed to the constructor. The highlight pair is called on touch
     * down, on each move and at release, often with the same state many times in a row.
     */
    public interface PageClickObserver {
        
        void onPageOpen(int id);
        
        void onHighlightDeletionOn();
        
        void onHighlightDeletionOff();
        
        void onPageDelete(int id);
    }
    
    
    private Context context;
    /**
     * Source of the stored absolute position and alarm string; release writes the new position
     * into pagePosX/pagePosY.
     */
    protected DataBoard.PagePreview pageData;
    /**
     * Stays null if the page bitmap can't be decoded, and onDraw then draws nothing.
     */
    private Bitmap previewBmp;

    FrameLayout.LayoutParams mParams;
    /**
     * Touch-down point in view coordinates; each move adds its offset from this point to the
     * current margins.
     */
    private int ptX, ptY;
    /**
     * Margins at touch down, used only to measure how far the page has been dragged.
     */
    private int posX, posY;
    /**
     * Shared output of loadAbsToRel and loadRelToAbs; callers read it right after each call.
     */
    private int resultX, resultY;
    private int id;
    private boolean isMoveEvent;
    private boolean isDeleteEvent;
    private Paint paintAlarmBgr = new Paint();
    private Paint paintAlarmTxt = new Paint();
    private Paint paintFrame = new Paint();
    private PageClickObserver observer = null;
    /**
     * Flipped by blinkIfAlarm on each 500 ms tick; onDraw reads it only for an alarm already past.
     */
    private boolean mIsBlinkRed = false;
    private final Handler blinkHandler = new Handler();
    /**
     * Decoded once and shared by every instance; rcDst is sized from the screen and zoom in effect
     * at that first load.
     */
    public static Bitmap bmpBgr;
    private static Rect rcBgr;
    private static Rect rcDst;
    
    public BoardPage(Context ctx, int id) {
        super(ctx);
        this.id = id;
        init(ctx);
    }
    
    private void init(Context ctx) {
        context = ctx;
        mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pageData = Settings.data.getPagePreview(id);
        // The margins must be set before setLayoutParams, because with Gravity.CENTER they act as
        // offsets from the centred position.
        loadAbsToRel(pageData.pagePosX, pageData.pagePosY);
        mParams.leftMargin = resultX;
        mParams.topMargin = resultY;
        mParams.width = getSizeX();
        mParams.height = getSizeY();
        mParams.gravity = Gravity.CENTER;
        setLayoutParams(mParams);
        try {
            Bitmap b = BitmapFactory.decodeFile(Util.getBmpFileName(id));
            previewBmp = b;
            // Rotates the preview so its long side matches the screen: a tall bitmap on a wide
            // screen turns -90 degrees, a wide one on a tall screen turns 90.
            if (b.getWidth() < b.getHeight()) {
                if (Settings.SCREEN_X > Settings.SCREEN_Y) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    previewBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);}
            } else {
                if (Settings.SCREEN_X < Settings.SCREEN_Y) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    previewBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            }
        } catch (Exception e) { }
        
        if (bmpBgr==null) {
            bmpBgr = BitmapFactory.decodeResource(context.getResources(),R.drawable.block_port);
            rcBgr = new Rect(0,0,bmpBgr.getWidth(),bmpBgr.getHeight());
            rcDst = new Rect(0,0,getSizeX(),getSizeY());
        }
        
        blinkIfAlarm();
    }
    
    public void setObserver(PageClickObserver obj) {
        observer = obj;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    /**
     * Portrait example with SCREEN_X 1000 and a size of 250: absolute x 0 gives 0 - 500 + 125 =
     * -375. In landscape the axes swap and the vertical offset is negated, so stored positions are
     * kept in one frame whatever the orientation.
     */
    private void loadAbsToRel(int x, int y) {
        if (Settings.isPortrait()) {
            resultX = x - Settings.SCREEN_X / 2 + getSizeX() / 2;
            resultY = y - Settings.SCREEN_Y / 2 + getSizeY() / 2;
        } else {
            resultX = y - Settings.SCREEN_X / 2 + getSizeX() / 2;
            resultY = -(x - Settings.SCREEN_Y / 2 + getSizeY() / 2);
        }
    }

    /**
     * Exact inverse of loadAbsToRel. Portrait: -375 + 500 - 125 = 0. Landscape: resultY gets back
     * the stored y and resultX the stored x, which the drag bounds and ACTION_UP depend on.
     */
    private void loadRelToAbs(int x, int y) {
        if (Settings.isPortrait()) {
            resultX = x + Settings.SCREEN_X / 2 - getSizeX() / 2;
            resultY = y + Settings.SCREEN_Y / 2 - getSizeY() / 2;
        } else {
            resultX = Settings.SCREEN_Y - getSizeY() - (y + Settings.SCREEN_Y / 2 - getSizeY() / 2);
            resultY = x + Settings.SCREEN_X / 2 - getSizeX() / 2;
        }
    }
    
    /**
     * Thumbnail width and height are the screen size divided by ZOOM_FACTOR, using integer
     * division.
     */
    private int getSizeX() {
        return Settings.SCREEN_X / Settings.ZOOM_FACTOR;
    }

    private int getSizeY() {
        return Settings.SCREEN_Y / Settings.ZOOM_FACTOR;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previewBmp==null) return;
        canvas.drawBitmap(bmpBgr, rcBgr, rcDst, null);
        canvas.drawBitmap(previewBmp, 0, 0, null);
        // Reset on every draw so a past blink frame doesn't stay red once the alarm no longer
        // blinks.
        paintFrame.setColor(Color.BLACK);
        if (!Util.getSafeString(pageData.alarmDT).equals("")) {
            paintAlarmBgr.setStyle(Paint.Style.FILL);
            paintAlarmBgr.setAntiAlias(false);
            long timeAlarm = Util.alarmString2Calendar(pageData.alarmDT).getTimeInMillis();
            long timeCurrent = Calendar.getInstance().getTimeInMillis();
            // Past alarms alternate red and dark grey with the blink state; future ones are green
            // if due today, otherwise grey.
            if (timeAlarm < timeCurrent) {
                if (mIsBlinkRed) {
                    paintFrame.setColor(Color.RED);
                    paintAlarmBgr.setColor(Settings.ALARM_COLOR_RED);
                } else {
                    paintFrame.setColor(Color.BLACK);
                    paintAlarmBgr.setColor(Color.DKGRAY);
                }
            } else {
                if (DateUtils.isToday(timeAlarm)) {
                    paintAlarmBgr.setColor(Settings.ALARM_COLOR_GREEN);
                    
                } else {
                   paintAlarmBgr.setColor(Settings.ALARM_COLOR_GREY);
                }
            }
            // Strip 26 dp tall at the bottom; the text baseline sits 6 dp above the bottom edge.
            canvas.drawRect(0, getHeight() - 26 * Settings.DENSITY, getWidth(), getHeight(), paintAlarmBgr);
            paintAlarmTxt.setStyle(Paint.Style.FILL);
            paintAlarmTxt.setTextSize(20 * Settings.DENSITY);
            paintAlarmTxt.setTextAlign(Paint.Align.CENTER);
            paintAlarmTxt.setAntiAlias(true);
            paintAlarmTxt.setColor(Color.WHITE);
            canvas.drawText(Util.getAlarmDisplayText(pageData.alarmDT), getWidth() / 2, getHeight() - 6 * Settings.DENSITY, paintAlarmTxt);
        }
        paintFrame.setStrokeWidth(1);
        canvas.drawLine(0, 0, 0, getSizeY(), paintFrame);
        canvas.drawLine(0, 0, getSizeX(), 0, paintFrame);
        // The right and bottom lines are inset by one pixel so they fall inside the view.
        canvas.drawLine(getSizeX() - 1, 0, getSizeX() - 1, getSizeY(), paintFrame);
        canvas.drawLine(0, getSizeY() - 1, getSizeX(), getSizeY() - 1, paintFrame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int X = (int) ev.getX();
        final int Y = (int) ev.getY();
        // Re-read on each event, because ACTION_MOVE changes the margins and ACTION_UP needs the
        // latest ones.
        mParams = (FrameLayout.LayoutParams) getLayoutParams();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            ptX = X;
            ptY = Y;
            isMoveEvent = false;
            isDeleteEvent = false;
            posX = mParams.leftMargin;
            posY = mParams.topMargin;
            // Raises the page both in the stored order and in the view hierarchy, so the order
            // survives a reload.
            Settings.data.putOnFront(id);
            bringToFront();
            if (observer != null) {
                observer.onHighlightDeletionOff();
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // getX/getY are relative to the view, which moves with its margins, so the new margin
            // is the old one plus the offset from the touch-down point.
            int x = mParams.leftMargin - ptX + X;
            int y = mParams.topMargin - ptY + Y;
            boolean success = false;
            loadRelToAbs(x, y);
            // After the swap in portrait, resultY holds the horizontal absolute position and
            // resultX the vertical one, matching landscape, so the bounds below serve both
            // orientations.
            if (Settings.isPortrait()) {
                int tmp = resultX;
                resultX = resultY;
                resultY = tmp;
            }
            // Each axis is accepted on its own, so a drag against one edge still slides along the
            // other axis.
            if (resultY >= 0 && resultY + getSizeX() <= Settings.SCREEN_X) {
                mParams.leftMargin = x;
                success = true;
            }
            if (resultX >= 0 && resultX + getSizeY() <= Settings.SCREEN_Y) {
                mParams.topMargin = y;
                success = true;
            }
            // check delete event
            if (observer != null) {
                // The zone is less than 100 px from one edge and within 50 px of the far edge on
                // the other axis. It is checked with the tentative position even when the bounds
                // rejected it.
                if (Settings.isPortrait()) {
                    // check pre-delete vs object partially disappeared
                    if (resultY < 100 && (resultX + getSizeY() + 50 > Settings.SCREEN_Y)) {
                        observer.onHighlightDeletionOn();
                        isDeleteEvent = true;
                    } else {
                        observer.onHighlightDeletionOff();
                        isDeleteEvent = false;
                    }
                } else {
                    // check pre-delete vs object partially disappeared
                    if (resultX < 100 && (resultY + getSizeX() + 50 > Settings.SCREEN_X)) {
                        observer.onHighlightDeletionOn();
                        isDeleteEvent = true;
                    } else {
                        observer.onHighlightDeletionOff();
                        isDeleteEvent = false;
                    }
                }
            }
            if (success) {
                setLayoutParams(mParams);
                int deltaXpx = Math.abs(mParams.leftMargin - posX);
                int deltaYpx = Math.abs(mParams.topMargin - posY);
                // More than 20 px on either axis since touch down makes the gesture a drag rather
                // than a tap.
                if (deltaXpx > 20 || deltaYpx > 20) {
                    isMoveEvent = true;
                }
            } else {
                // When both axes were rejected the event is refused and the margins stay
                // unchanged.
                return false;
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Uses the last accepted margins, so the saved position always lies within the bounds
            // checked during the drag.
            loadRelToAbs(mParams.leftMargin, mParams.topMargin);
            pageData.pagePosX = resultX;
            pageData.pagePosY = resultY;
            // A tap opens the page and stops here, so it does not mark the data as modified or
            // delete the page. A cancelled gesture opens nothing.
            if (!isMoveEvent && action == MotionEvent.ACTION_UP && observer != null) {
                observer.onPageOpen(id);
                break;
            }
            // Reached on any drag or cancel; the page is deleted only if the last move left it
            // inside the delete zone.
            Settings.isDataModified = true;
            if (observer != null) {
                observer.onHighlightDeletionOff();
                if (isDeleteEvent) {
                    isDeleteEvent = false;
                    observer.onPageDelete(id);
                }
            }
            break;
        }
        return true;
    }
    
    /**
     * While the alarm is due within 2 s or already past, the red state toggles every 500 ms. Each
     * call schedules the next one, and the chain ends when the alarm is cleared or the view is
     * detached.
     */
    public void blinkIfAlarm() {
        if (!Util.getSafeString(pageData.alarmDT).equals("")) {
            long timeAlarm = Util.alarmString2Calendar(pageData.alarmDT).getTimeInMillis();
            long timeCurrent = Calendar.getInstance().getTimeInMillis();
            if (timeAlarm - 2000 < timeCurrent) {
                // The toggle starts 2 s before the alarm time, while onDraw shows red only after
                // the alarm has passed.
                mIsBlinkRed = !mIsBlinkRed;
                blinkHandler.postDelayed(() -> {
                    blinkIfAlarm();
                }, 500);
            }
        }
        // Called on every run, blinking or not, so a changed alarm state is redrawn.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears every pending post on this handler, which only carries blink ticks, so no tick
        // runs for a detached view.
        blinkHandler.removeCallbacksAndMessages(null);
    }
}
