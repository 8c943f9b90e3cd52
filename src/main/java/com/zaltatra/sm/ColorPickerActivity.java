/*
 * Lets the user choose the pen colour and size with one touch on a gradient panel. The vertical
 * position picks a colour interpolated between seven stops, and the horizontal position picks a
 * size from 0 to MAX_SIZE. Both are written straight into Settings.data. Each change is passed
 * through an OnStateChangedListener to a status view, which redraws a sample stroke in that colour
 * and width. Lifting the finger finishes the activity. showUI rebuilds the whole layout on
 * creation and on every configuration change, and refreshes the shared screen size and context
 * first.
 */
package com.zaltatra.sm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerActivity extends Activity {
    
    /**
     * stateChanged receives the pen colour and size as read back from Settings.data; done is sent
     * once, on ACTION_UP.
     */
    public interface OnStateChangedListener {
        public void stateChanged(int color, int size);
        public void done();
    }
    
    
    /**
     * Largest pen size. recalculatePosition maps the full usable width to 0..MAX_SIZE, and
     * getCursorX maps it back.
     */
    private final int MAX_SIZE = 18;
    private LinearLayout rootLayout;
    private LinearLayout statusBarLayout;
    private ColorPickerStatus colorStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        showUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showUI();
    }

    private void showUI() {
        Settings.currentContext = this;
        Display display = getWindowManager().getDefaultDisplay();
        // Stored globally, so other code reading Settings.SCREEN_X/Y sees this activity's current
        // orientation.
        Settings.SCREEN_X = display.getWidth();
        Settings.SCREEN_Y = display.getHeight();
        rootLayout = (LinearLayout) getLayoutInflater().inflate( R.layout.color_picker_layout, null);
        rootLayout.setBackgroundColor(Settings.getThemeBgrColor(this));
        // create status bar layout
        statusBarLayout = rootLayout.findViewById(R.id.status_bar);
        colorStatus = new ColorPickerStatus(this);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        colorStatus.setLayoutParams(statusParams);
        statusBarLayout.addView(colorStatus);
        // create color view
        OnStateChangedListener pickerListener = new OnStateChangedListener() {
            
            @Override
            public void stateChanged(int color, int size) {
                colorStatus.changeStatus(color, size);
            }
            
            @Override
            public void done() {
                finish();
            }
        };
        
        ColorPickerView picker = new ColorPickerView(this, pickerListener, 0);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        picker.setLayoutParams(pickerParams);
        rootLayout.addView(picker);

        setContentView(rootLayout);
        // Runs after the views are built so the preview starts with the saved pen even before any
        // touch.
        colorStatus.changeStatus(Settings.data.getPenColor(), Settings.data.getPenSize());
    }

    
    
    private class ColorPickerView extends View {

        private Paint mPaint;
        private Paint mCursorPaint;
        private Rect mRc;
        private OnStateChangedListener mListener;
        private final int MARGINS = 10;
        /**
         * -1000 means no touch yet; the cursor getters then work out a position from the saved pen
         * settings.
         */
        private int cursorX = -1000;
        private int cursorY = -1000;
        
        
        
        public ColorPickerView(Context ctx, OnStateChangedListener listener, int color) {
            super(ctx);
            mListener = listener;
        }

        private final int mColors[] = {
                0xffb9b9b9,
                0xff000000,
                0xff0000ff,
                0xff00a500,
                0xfff8ba02,
                0xffff0500,
                0xff9609c1,
        };

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mRc = new Rect(MARGINS, MARGINS, getWidth() - MARGINS, getHeight() - MARGINS);
            // Seven equal bands: with a height of 710 and 10 px margins, each band is 100 px and
            // the gradient spans 0..700. Without positions the stops are spread evenly, and CLAMP
            // extends the end colours past that span.
            int height = (getHeight() - MARGINS) / 7;
            Shader s = new LinearGradient(0, 0, 0, 7 * height, mColors, null, 
                    Shader.TileMode.CLAMP);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.FILL);
            
            mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCursorPaint.setColor(0xFFFFFFFF);
            mCursorPaint.setAntiAlias(true);
            mCursorPaint.setDither(true);
            mCursorPaint.setStyle(Paint.Style.STROKE);
            mCursorPaint.setStrokeWidth(3 * Settings.DENSITY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mRc != null) {
                canvas.drawRect(mRc, mPaint);
                canvas.drawLine(0, getCursorY(), getWidth(), getCursorY(), mCursorPaint);
                canvas.drawLine(getCursorX(), 0, getCursorX(), getHeight(), mCursorPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Clamping to the margins keeps the chosen colour and size inside the drawn panel even
            // when the finger leaves it.
            if (x < MARGINS) {
                x = MARGINS;
            } else if (x > getWidth() - MARGINS) {
                x = getWidth() - MARGINS;
            }
            if (y < MARGINS) {
                y = MARGINS;
            } else if (y > getHeight() - MARGINS) {
                y = getHeight() - MARGINS;
            }
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                recalculatePosition(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                recalculatePosition(x, y);
                if (mListener != null) {
                    mListener.stateChanged(Settings.data.getPenColor(), Settings.data.getPenSize());
                }
                invalidate();
                break;
            // Saves the final position, reports it and then calls done, which finishes the
            // activity.
            case MotionEvent.ACTION_UP:
                recalculatePosition(x, y);
                invalidate();
                if (mListener != null) {
                    mListener.stateChanged(Settings.data.getPenColor(), Settings.data.getPenSize());
                    mListener.done();
                }
                break;
            }
            return true;
        }

        private void recalculatePosition(float x, float y) {
            // Divides by the same span the gradient uses, so the chosen colour matches the colour
            // drawn under the finger.
            float yy = y / (getHeight() - MARGINS);
            Settings.data.setPenColor(interpColor(mColors, yy));
            // With a width of 510, x 250 gives 250 * 18 / 500 = 9. The clamp to x >= 10 gives
            // round(0.36) = 0 at the left edge, and MAX_SIZE at the right edge.
            int size = Math.round(x * MAX_SIZE / (getWidth() - MARGINS));
            Settings.data.setPenSize(size);
            cursorX = Math.round(x);
            cursorY = Math.round(y);
            if (mListener != null) {
                mListener.stateChanged(Settings.data.getPenColor(), Settings.data.getPenSize());
            }
        }
        
        /**
         * Linear step from s to d by fraction p, rounded to the nearest integer.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }

        private int interpColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            // Picks the two neighbouring stops and the fraction between them. unit 0.25 with seven
            // stops gives p 1.5, so i is 1 and each channel is halfway between stops 1 and 2. unit
            // 0.5 gives exactly stop 3. The earlier bounds checks keep i + 1 within the array.
            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }
        
        private int getCursorX() {
            if (cursorX > -1000) return cursorX;
            // Uses the full width rather than the width minus a margin, then clamps to the margins
            // like a touch.
            int x = getWidth() * Settings.data.getPenSize() / MAX_SIZE;
            if (x < MARGINS) {
                x = MARGINS;
            } else if (x > getWidth() - MARGINS) {
                x = getWidth() - MARGINS;
            }
            return x;
        }
        
        private int getCursorY() {
            if (cursorY > -1000) return cursorY;
            int rCurrent = Color.red(Settings.data.getPenColor());
            int gCurrent = Color.green(Settings.data.getPenColor());
            int bCurrent = Color.blue(Settings.data.getPenColor());
            // Scans rows from the top and returns the first whose gradient colour differs from the
            // pen colour by less than 50 in summed absolute RGB difference; alpha is ignored. If
            // no row matches, the cursor sits at y 40.
            for (int y = MARGINS; y < getHeight() - MARGINS; y++) {
                float unit = (float)(y) / (getHeight() - MARGINS);
                int color = interpColor(mColors, unit);
                int rCompare = Color.red(color);
                int gCompare = Color.green(color);
                int bCompare = Color.blue(color);
                if ( (Math.abs(rCurrent - rCompare) + Math.abs(gCurrent - gCompare) + Math.abs(bCurrent - bCompare)) < 50) {
                    if (y < MARGINS) return MARGINS; 
                    if (y > getHeight() - MARGINS) return getHeight() - MARGINS; 
                    return y;
                }
            }
            return 40;
        }
    }
    
    private class ColorPickerStatus extends View {
        
        private RectF mRc = null;
        /**
         * Margin in pixels, 10 dp scaled by the screen density.
         */
        private int MARGINS = Math.round(10 * Settings.DENSITY);
        private Paint mPaint;
        private Paint mPathPaint;
        private Path mPath;
        private int mColor;
        private int mSize;
        private float kX, kY;
        /**
         * Flat list of x,y pairs in source coordinates. Both sample arrays are scaled into the
         * preview by getX and getY.
         */
        private final int[] sample1 = { 
                129, 75, 129, 77, 129, 80, 129, 84, 129, 87, 130, 92, 131, 95, 131, 97, 132, 100, 133, 103,
                135, 105, 138, 108, 140, 109, 143, 111, 146, 112, 149, 113, 153, 113, 155, 113, 160, 113, 
                163, 111, 165, 110, 168, 107, 171, 103, 173, 97, 175, 92, 178, 87, 180, 81, 183, 74, 186, 67,
                188, 59, 192, 51, 196, 43, 200, 36, 206, 29, 210, 23, 214, 18, 218, 14, 222, 11, 227, 9, 233,
                8, 240, 7, 245, 7, 249, 7, 253, 9, 256, 12, 258, 15, 258, 20, 258, 27, 257, 35, 256, 43, 254,
                49, 253, 55, 252, 60, 252, 64, 252, 66, 252, 69, 252, 71, 252, 73, 252, 75, 252, 77, 251, 79, 
                250, 84, 249, 87, 249, 89, 248, 92, 246, 95, 246, 97, 246, 100, 244, 103, 244, 104, 242, 106, 
                242, 108, 242, 110, 242, 110 
        };
        private final int[] sample2 = {
                165, 55, 168, 55, 175, 55, 185, 55, 197, 57, 207, 58, 217, 58, 231, 58, 244, 58, 254, 58, 261, 
                58, 267, 58, 271, 58, 273, 58, 274, 58, 274, 58 
        };
        /**
         * Bounding box of the sample points, used for the scale factors kX and kY.
         */
        private int minX = 129, maxX = 274;
        private int minY = 7, maxY = 112;
        
        
        ColorPickerStatus(Context ctx) {
            super(ctx);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPathPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The white card is 1.5 times the view height wide; onDraw skips drawing until it and
            // mPath exist.
            mRc = new RectF(MARGINS, MARGINS, getHeight() * 3 / 2 + MARGINS, getHeight());
            // Example with a height of 100 and margins of 10: kX = 130 / 145, so getX maps 129 to
            // 20 and 274 to 150. kY = 80 / 105, so getY maps 7 to 15 and 112 to 95.
            kX = (float)(getHeight() * 3 / 2 - MARGINS * 2) / (float)(maxX - minX);
            kY = (float)(getHeight() - MARGINS * 2) / (float)(maxY - minY);
            mPath = new Path();
            // Each array starts a new subpath at its first pair, and later pairs extend it with
            // straight segments.
            mPath.moveTo(getX(sample1[0]), getY(sample1[1]));
            for (int i = 2; i < sample1.length - 2; i += 2) {
                mPath.lineTo(getX(sample1[i]), getY(sample1[i+1]));
            }
            mPath.moveTo(getX(sample2[0]), getY(sample2[1]));
            for (int i = 2; i < sample2.length - 2; i += 2) {
                mPath.lineTo(getX(sample2[i]), getY(sample2[i+1]));
            }
        }

        private int getX(int value) {
            return MARGINS * 2 + (int)((value - minX) * kX);
        }

        
        private int getY(int value) {
            return MARGINS + MARGINS / 2 + (int)((value - minY) * kY);
        }
        
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mRc != null) {
                mPaint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(mRc, 3, 3, mPaint);
                mPathPaint.setColor(mColor);
                // The stroke width is the pen size in pixels, so size 0 gives the thinnest line
                // Paint supports.
                mPathPaint.setStrokeWidth(mSize);
                canvas.drawPath(mPath, mPathPaint);
            }
        }
        
        /**
         * Stores the values and requests a redraw; the path itself stays as built in
         * onSizeChanged.
         */
        public void changeStatus(int color, int size) {
            mColor = color;
            mSize = size;
            invalidate();
        }
    }
}
