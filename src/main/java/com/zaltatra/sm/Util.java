/*
 * Static helpers for a drawing app: fading views in and out, with an auto-hide timer kept in
 * shared static fields; rendering a page's stored lines to a downscaled PNG preview in app
 * storage; turning space-separated alarm strings into Calendar values and display text; and
 * recursive file copying. Preview rendering and file paths read Settings (current context, page
 * data, screen size, zoom factor and orientation), so Settings must be populated before these are
 * called.
 */
package com.zaltatra.sm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Util {


    public static void hideViewAnimated(final View v){
        // The view only becomes GONE when the fade ends, so during the 150 ms fade it still
        // reports its old visibility and a second call starts another fade.
        if(v.getVisibility()==View.GONE)return;
        // Cancels a pending auto-hide from showViewAnimatedToasty so it does not fire again on a
        // view hidden here; another view's timer is left running.
        if(timer!=null && timerView==v)timer.cancel();
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(150);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is changed only after the animation, so the fade-out is actually
                // drawn before the view disappears.
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    public static void showViewAnimated(final View v){
        if(v.getVisibility()==View.VISIBLE)return;
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(150);
        // The view must be VISIBLE before the animation starts, or the fade-in would not be drawn.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(anim);
        v.bringToFront();
    }

    /**
     * Only the most recent auto-hide timer and its view are held; each showViewAnimatedToasty call
     * that gets past its visibility check replaces both.
     */
    private static CountDownTimer timer;
    private static View timerView;

    public static void showViewAnimatedToasty(final View v, int showTime){
        // An already visible view returns here, so no new timer is started and any existing timer
        // is left as it was.
        if(v.getVisibility()==View.VISIBLE)return;
        showViewAnimated(v);
        v.bringToFront();

        timerView = v;
        // The tick interval equals the total time, so only onFinish matters; with showTime 2000
        // the fade-out starts after about 2000 ms and the view is GONE about 150 ms later.
        timer = new CountDownTimer(showTime, showTime) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                hideViewAnimated(v);
            }
        }.start();
    }

    public static String getBmpFileName(int pageNumber){
        return getFileNameById("p", pageNumber, ".png");
    }
    public static String getPageFileName(int pageNumber){
        return getFileNameById("p", pageNumber, ".dat");
    }
    /**
     * Preview and page data share the prefix and differ only by extension; page 3 gives "p3.png"
     * and "p3.dat" in the app's internal files directory.
     */
    private static String getFileNameById(String prefix, int id, String ext){
        return Settings.currentContext.getFilesDir()+"/"+prefix+id+ext;
    }
    public static void generatePreviewBmp(int pageNumber){
        DataPage d = Settings.data.getPage(pageNumber);
        final int k = Settings.ZOOM_FACTOR;

        // Integer division sets the preview size; a 1080x1920 screen with a zoom factor of 4 gives
        // a 270x480 bitmap.
        Bitmap bmp = Bitmap.createBitmap(Settings.SCREEN_X/k, Settings.SCREEN_Y/k, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setDither(true);
        p2.setStyle(Paint.Style.FILL);
        p2.setStrokeJoin(Paint.Join.ROUND);
        p2.setStrokeCap(Paint.Cap.ROUND);

        Path path = new Path();
        // Remember the colour and width last applied, so the two paints are reconfigured only when
        // a line's pen differs from the previous line's.
        int penColor = -1;
        int penSize = -1;

        for (int i = 0; i < d.lines.size(); i++) {
            ArrayList<DataPage.Line.Pt> points = d.lines.get(i).points;
            int newPenColor = d.lines.get(i).penColor;
            // Stroke widths are halved for the preview regardless of the zoom factor; a pen size
            // of 9 becomes 4.
            int newPenSize = d.lines.get(i).penSize / 2;
            if ((newPenColor != penColor) || (newPenSize != penSize)) {
                p.setColor(newPenColor);
                p2.setColor(newPenColor);
                p.setStrokeWidth(newPenSize);
                p2.setStrokeWidth(newPenSize);
                penColor = newPenColor;
                penSize = newPenSize;
            }
            if (points.size() > 1) {
                path.reset();
                float tmpX = getPtValue(points, 0, Settings.AXIS_X, k);
                float tmpY = getPtValue(points, 0, Settings.AXIS_Y, k);
                path.moveTo(tmpX, tmpY);

                for(int j=1; (j<points.size()); j++) {
                    float tmpX2 = getPtValue(points, j, Settings.AXIS_X, k);
                    float tmpY2 = getPtValue(points, j, Settings.AXIS_Y, k);
                    // Each stored point is used as a control point and the curve ends at the
                    // midpoint to the next point. For points (0,0),(10,0),(10,10) this draws
                    // quadTo(0,0,5,0), then quadTo(10,0,10,5), and lineTo then reaches (10,10).
                    path.quadTo(tmpX, tmpY, (tmpX2 + tmpX) / 2f, (tmpY2 + tmpY) / 2f);
                    tmpX = tmpX2;
                    tmpY = tmpY2;
                }
                path.lineTo(tmpX, tmpY);
                c.drawPath(path, p);
            }else if(points.size()==1){
                // A single-point line is drawn as a filled dot whose radius is the halved pen
                // size.
                c.drawCircle(getPtValue(points, 0, Settings.AXIS_X, k), getPtValue(points, 0, Settings.AXIS_Y, k), penSize, p2);
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(Util.getBmpFileName(pageNumber));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If the stream could not be opened, out is still null here; the resulting
                // exception is caught and printed by the inner catch.
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // index AXIS_X or AXIS_Y; in landscape the stored coordinates are rotated
    public static int getPtValue(ArrayList<DataPage.Line.Pt> points, int j, int index, int k){
        // Portrait returns the stored coordinates divided by k. Otherwise they are rotated: screen
        // x takes stored y, and screen y is SCREEN_Y/k minus stored x/k. With k=2, SCREEN_Y=1920
        // and stored (100,300), landscape gives (150, 910).
        if((index==Settings.AXIS_X) && (Settings.isPortrait()))return points.get(j).x / k;
        else if((index==Settings.AXIS_Y) && (Settings.isPortrait()))return points.get(j).y / k;
        else if(index==Settings.AXIS_X)return points.get(j).y / k;
        else return Settings.SCREEN_Y/k - points.get(j).x / k;
    }

    /**
     * Splits on runs of whitespace and parses the token at index. An empty string, a missing index
     * or a non-numeric token gives 0, so for "7 3 12 9 30" index 2 is 12 and index 5 is 0.
     */
    public static int getDTElement(String s, int index){
        int r = 0;
        try {
            if(!s.equals(""))r = Integer.parseInt(s.split("\\s+")[index]);
        }catch(Exception e){
        }
        return r;
    }

    public static String getAlarmDisplayText(String s){

        String text = "";
        try {
            if(!s.equals("")) {
                Calendar alarmCal = Calendar.getInstance();
                // Fields are read in the order year, month (zero-based, as Calendar expects), day,
                // hour and minute. Seconds and milliseconds keep the values from the current time.
                alarmCal.set(Util.getDTElement(s, 0), Util.getDTElement(s, 1), Util.getDTElement(s, 2), Util.getDTElement(s, 3), Util.getDTElement(s, 4));
                // An alarm for today shows only the localized time. Any other day shows the day
                // number from the string followed by an English month abbreviation, since %tb is
                // formatted with Locale.US.
                if (DateUtils.isToday(alarmCal.getTimeInMillis())){
                    text = DateFormat.getTimeFormat(Settings.currentContext).format(new Date(alarmCal.getTimeInMillis()));
                }else {
                    java.text.DateFormat df = DateFormat.getDateFormat(Settings.currentContext);
                    text = Util.getDTElement(s, 2) + " " + String.format(Locale.US, "%tb", alarmCal);
                }
            }
        }catch (Exception ignore){}
        return text;
    }

    public static Calendar alarmString2Calendar(String s){
        // Returns null only for a null or empty string. Otherwise a Calendar is always returned,
        // and any field that does not parse is set to 0 rather than causing a failure.
        if((s==null) || (s.equals("")))return null;
        Calendar alarmCal = Calendar.getInstance();
        try {
            alarmCal.set(Util.getDTElement(s, 0), Util.getDTElement(s, 1), Util.getDTElement(s, 2), Util.getDTElement(s, 3), Util.getDTElement(s, 4));
        }catch (Exception ignore){}
        return alarmCal;
    }






    public static void copyDirectory(File sourceLocation , File targetLocation)
            throws IOException {

        // Directories are recreated and copied entry by entry through recursion; plain files are
        // streamed, and an existing target file is overwritten.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // make sure the target's parent directory exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Maps null to an empty string, so callers can call String methods on the result without a
     * null check.
     */
    public static String getSafeString(String s){
        if(s==null)return "";
        return s;
    }

    /**
     * The argument is discarded; calls have no effect.
     */
    public static void log(String s){
    }

}
