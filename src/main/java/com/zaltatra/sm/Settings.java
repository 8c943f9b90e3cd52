/*
 * Process-wide static state shared by all activities: build-mode flags, screen size and density,
 * the current Context, and the DataManager behind Settings.data. The accessors wrap Settings.data,
 * give unset theme and finger-offset values a default before use, and map theme codes to resources
 * and colours. loadData must run, with currentContext already set, before any other accessor,
 * since they all dereference data. On first run it copies the legacy BoardData into the new
 * storage and marks the migration done.
 */
package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;

public class Settings {
    public static boolean DEMO_MODE;
    public static boolean NOKIA_IAP_MODE;
    public static boolean NOKIA_IAP_MODE_CONSUME_TST;
    public static boolean GOOGLE_IAP_MODE;

    public final static int ZOOM_FACTOR = 4;
    public final static int AXIS_X = 1;
    public final static int AXIS_Y = 2;
    public final static int ERASER_SIZE = 15;
    public final static int PAGES_OFFSET = 50;

    public static final String THEME_BLUE = "0";
    public static final String THEME_YELLOW = "1";
    public static final String THEME_BLACK = "2";
    public static final String THEME_UNKNOWN = "";

    public static final String FINGER_OFFSET_NONE = "0";
    public static final String FINGER_OFFSET_RIGHT = "1";
    public static final String FINGER_OFFSET_LEFT = "-1";
    public static final String FINGER_OFFSET_UNKNOWN = "";

    /**
     * Offsets are in dp and are scaled by DENSITY in the getters; FINGER_OFFSET_RIGHT shifts by
     * -15 in x and -30 in y.
     */
    public static int FINGER_OFFSET_RIGHT_X = -15;
    public static int FINGER_OFFSET_RIGHT_Y = -30;
    public static int FINGER_OFFSET_LEFT_X = 30;
    public static int FINGER_OFFSET_LEFT_Y = -30;

    public static int ALARM_COLOR_RED = -1427502314;
    public static int ALARM_COLOR_GREEN = -1725384877;
    public static int ALARM_COLOR_GREY = -1719361911;

    /**
     * Set by each activity in onCreate or onResume; loadData and the calendar-week preference read
     * through it, and HwrNotesActivity's demo timer inspects it.
     */
    public static Context currentContext = null;

    public static BoardData oldData = null;
    public static DataManager data = null;
    public static float DENSITY = 0f;
    public static int SCREEN_X;
    public static int SCREEN_Y;

    public static final String CALENDAR_WEEK_SETTING = "calendar_week_start";

    public static boolean isDataModified = false;


    public static boolean isPortrait() {
        // A square screen counts as landscape.
        return (SCREEN_X < SCREEN_Y);
    }

    public static int getFingerOffsetX(){
        initFingerOffsetSettings();
        // At DENSITY 1.5, right gives (int)(-22.5) = -22 and left gives 45; NONE or any other
        // value gives 0.
        if (data.getIsUseFingerOffset().equals(FINGER_OFFSET_RIGHT))
            return (int)(FINGER_OFFSET_RIGHT_X * DENSITY);
        else if (data.getIsUseFingerOffset().equals(FINGER_OFFSET_LEFT))
            return (int)(FINGER_OFFSET_LEFT_X * DENSITY);
        return 0;
    }

    public static int getFingerOffsetY(){
        initFingerOffsetSettings();
        if (data.getIsUseFingerOffset().equals(FINGER_OFFSET_RIGHT))
            return (int)(FINGER_OFFSET_RIGHT_Y * DENSITY);
        else if (data.getIsUseFingerOffset().equals(FINGER_OFFSET_LEFT))
            return (int)(FINGER_OFFSET_LEFT_Y * DENSITY);
        return 0;
    }

    private static void initFingerOffsetSettings() {
        // The else pairs with the inner if: only an unset offset is defaulted, to RIGHT when the
        // legacy board had its finger-offset flag on and to NONE otherwise.
        if (data.getIsUseFingerOffset()==null || data.getIsUseFingerOffset().equals(FINGER_OFFSET_UNKNOWN))
            if (Settings.oldData==null || !Settings.oldData.isUseFingerOffset)
                data.setIsUseFingerOffset(FINGER_OFFSET_NONE);
            else data.setIsUseFingerOffset(FINGER_OFFSET_RIGHT);
    }

    public static int getBoardBgrImageResource() {
        // Reads the raw theme without defaulting; an empty or blue code falls through to the blue
        // background.
        if (data.getTheme().equals(THEME_YELLOW)) return R.drawable.board_bgr_cork;
        if (data.getTheme().equals(THEME_BLACK)) return R.drawable.board_bgr_black;
        return R.drawable.board_bgr_blue;
    }

    public static String getTheme() {
        // An unset theme is written back as blue, so later reads see a value.
        if (data.getTheme()==null || data.getTheme().equals(THEME_UNKNOWN))
            data.setTheme(THEME_BLUE);
        return data.getTheme();
    }

    public static String getFingerOffset() {
        initFingerOffsetSettings();
        return data.getIsUseFingerOffset();
    }

    public static void setTheme(String theme) {
        data.setTheme(theme);
    }

    public static void setFingerOffset(String offsetType) {
        data.setIsUseFingerOffset(offsetType);
    }

    public static int getThemeBgrColor(Context context) {
        if (getTheme().equals(THEME_YELLOW)) return context.getResources().getColor(R.color.cork_yellow);
        if (getTheme().equals(THEME_BLACK)) return context.getResources().getColor(R.color.night_black);
        return context.getResources().getColor(R.color.marina_blue);
    }

    public static int getThemeDlgBgrColor(Context context) {
        if (getTheme().equals(THEME_YELLOW)) return context.getResources().getColor(R.color.cork_yellow_dlg);
        if (getTheme().equals(THEME_BLACK)) return context.getResources().getColor(R.color.night_black_dlg);
        return context.getResources().getColor(R.color.marina_blue_dlg);
    }

    public static void loadData() {
        // A fresh DataManager is always built, replacing any one already held.
        data = new DataManager();
        data.load();
        if (!data.isMigrated()) {
            Util.log("data not migrated, migrate now...");
            // The legacy board is read through currentContext, which callers must set first.
            oldData = BoardData.getObject(Settings.currentContext);

            if (oldData!=null && oldData.getPageDataArray()!=null) {
                int pageId;
                // The default computed here is replaced at once by the legacy stored value on the
                // next line.
                initFingerOffsetSettings();
                Settings.data.setIsUseFingerOffset(oldData.sIsUseFingerOffset);
                Settings.data.setTheme(oldData.sTheme);
                Settings.data.setPenColor(oldData.penColor);
                Settings.data.setPenSize(oldData.penSize);

                for (PageData oldPageData : oldData.getPageDataArray()) {
                    // Each legacy page gets a new id from createPage; the old PageData.id is not
                    // carried over.
                    pageId = Settings.data.createPage();
                    DataBoard.PagePreview pagePreview = Settings.data.getPagePreview(pageId);
                    DataPage data = Settings.data.getPage(pageId);
                    pagePreview.pagePosX = oldPageData.pagePosX;
                    pagePreview.pagePosY = oldPageData.pagePosY;

                    // Strokes are replayed through addLine and addPoint, so each point lands in
                    // the stroke just started and keeps its order.
                    for (PageData.Line oldLine : oldPageData.lines) {
                        data.addLine(oldLine.penColor, oldLine.penSize);
                        for (PageData.Line.MyPoint oldPoint : oldLine.points) {
                            data.addPoint(new Point(oldPoint.x, oldPoint.y));
                        }
                    }
                    Settings.data.savePage(pageId);
                    // The preview bitmap is generated only after the page has been saved.
                    Util.generatePreviewBmp(pageId);
                }
                Settings.data.saveBoard();
            }

            // Legacy storage is overwritten with an empty BoardData and the flag is set, so
            // migration runs once even when there were no legacy pages.
            oldData = new BoardData();
            BoardData.saveObject(Settings.currentContext,oldData);
            Settings.data.setMigrated();
            Util.log("data migrated, done...");
        }
        else Util.log("data migrated, nothing to migrate...");
    }

    public static String getCalendarWeek() {
        // Stored in default shared preferences rather than in DataManager, with "0" when unset.
        return PreferenceManager.getDefaultSharedPreferences(currentContext).getString(CALENDAR_WEEK_SETTING,"0");
    }

    public static void setCalendarWeek(String value) {
        // commit() writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(currentContext).edit().putString(CALENDAR_WEEK_SETTING,value).commit();
    }

}
