package com.zaltatra.sm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;

/**
 * Runs the app as its user does: the launcher activity from the manifest, the activities it
 * starts on a back stack, taps, drags and keys on the views the layouts hold.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Android's own clock (Robolectric's, which starts near 1970) reads the wall clock. */
    @Before
    public void setAndroidClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void resetProcessState() {
        Settings.DEMO_MODE = false;
        Settings.NOKIA_IAP_MODE = false;
        Settings.GOOGLE_IAP_MODE = false;
        Settings.currentContext = null;
    }

    /** Starts the app from the launcher. */
    protected HwrNotesActivity launch() throws Exception {
        stack.push(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        return (HwrNotesActivity) top();
    }

    /** Creates, starts and resumes the activity that the intent names. */
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    protected Activity top() {
        return stack.peek().get();
    }

    /** Opens the activity that the top one has just started. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow() throws Exception {
        Intent intent = shadowOf(top()).getNextStartedActivity();
        ActivityController<? extends Activity> below = stack.peek();
        below.pause();
        stack.push(start(intent));
        below.stop();
        return (T) top();
    }

    /** The top activity has finished: Android resumes the one below and destroys it. */
    protected Activity leave() {
        ActivityController<? extends Activity> gone = stack.pop();
        gone.pause();
        if (!stack.isEmpty()) stack.peek().restart().resume();
        gone.stop().destroy();
        return stack.isEmpty() ? null : top();
    }

    protected Activity back() {
        key(top(), KeyEvent.KEYCODE_BACK);
        return leave();
    }

    protected HwrNotesActivity restartApp() throws Exception {
        while (!stack.isEmpty()) leave();
        return launch();
    }

    protected static void key(Activity activity, int code) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    protected static void stroke(View view, int... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
    }

    protected void click(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
        idle(0);
    }

    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Row of the settings list whose preference has this key or title, or -1. */
    protected static int row(SettingsActivity settings, String keyOrTitle) {
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference preference = (Preference) rows.getItem(i);
            if (keyOrTitle.equals(preference.getKey()) || keyOrTitle.contentEquals(preference.getTitle())) return i;
        }
        return -1;
    }

    protected static List<BoardPage> pages(HwrNotesActivity board) {
        ViewGroup container = board.findViewById(R.id.board_container);
        List<BoardPage> pages = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BoardPage) pages.add((BoardPage) container.getChildAt(i));
        }
        return pages;
    }

    protected static DrawerView drawer(Activity drawerActivity) {
        return (DrawerView) ((ViewGroup) drawerActivity.findViewById(R.id.drawer_container)).getChildAt(0);
    }

    /** "New" on the board (the app is started first if needed). */
    protected DrawerActivity newPage() throws Exception {
        if (stack.isEmpty()) launch();
        click("New");
        return follow();
    }

    /** New page, one stroke, Back: the board is in front again. */
    protected HwrNotesActivity drawPage(int... xy) throws Exception {
        stroke(drawer(newPage()), xy.length > 0 ? xy : new int[] {10, 10, 50, 60, 90, 100});
        return (HwrNotesActivity) back();
    }

    /** A tap on the board's thumbnail at this index. */
    protected DrawerActivity openPage(HwrNotesActivity board, int index) throws Exception {
        BoardPage thumbnail = pages(board).get(index);
        touch(thumbnail, MotionEvent.ACTION_DOWN, 10, 10);
        touch(thumbnail, MotionEvent.ACTION_UP, 12, 12);
        return follow();
    }

    /** Now, moved by the amount in the given Calendar field. */
    protected static Calendar in(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }

    protected static String alarmString(Calendar c) {
        return c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH) + " " + c.get(Calendar.DAY_OF_MONTH) + " "
                + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE);
    }

    /** Stores an alarm in a page and its preview the way the alarm screen does. */
    protected static void storeAlarm(int pageId, Calendar c) {
        Settings.data.getPage(pageId).alarmDT = alarmString(c);
        Settings.data.getPagePreview(pageId).alarmDT = alarmString(c);
        Settings.data.savePage(pageId);
        Settings.isDataModified = true;
        Settings.data.saveBoard();
    }

    /** The page as stored on disk. */
    protected static DataPage storedPage(int id) {
        return new DataManager().getPage(id);
    }

    protected File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    protected static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** What the view draws, as the legacy canvas records it. */
    protected static ShadowLegacyCanvas drawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }
}
