/*
 * Checks the board screen that shows note pages as movable thumbnails: what it shows after a
 * restart, the one-time import of notes kept in the older BoardData format, and the tap, drag and
 * delete gestures on a thumbnail. It also covers the Delete and About messages, which hide on a
 * tap or by themselves after a delay. Pages are made through the drawing screen with the base
 * class helpers and checked on screen, in the files and in the stored board.
 */
package com.zaltatra.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.util.List;

public class BoardTest extends AppTestBase {

    @Test
    public void job1_boardShowsStoredPagesOnItsThemeWithWiredButtons() throws Exception {
        HwrNotesActivity board = drawPage();
        // Restart so that the board is built from the stored data, not from the page just drawn.
        board = restartApp();

        List<BoardPage> pages = pages(board);
        assertEquals(1, pages.size());
        // The thumbnail is expected to draw the page image p0.png, as named in the legacy canvas
        // description.
        assertTrue(drawn(pages.get(0)).getDescription().contains("p0.png"));
        // The default theme puts the blue board background on the container's parent.
        assertEquals(R.drawable.board_bgr_blue,
                resId(((View) board.findViewById(R.id.board_container).getParent()).getBackground()));

        // New and Settings are checked only for the activity they start, which is not followed.
        click("New");
        assertEquals(DrawerActivity.class.getName(),
                shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        click("Settings");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(board).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job2_legacyNotesAreMigratedOnce() throws Exception {
        // A note in the legacy format, one red line of two points plus theme, offset and pen,
        // written with BoardData.saveObject before the app starts.
        BoardData legacy = new BoardData();
        PageData old = legacy.getPage(legacy.createPage());
        old.pagePosX = 30;
        old.pagePosY = 40;
        old.addLine(Color.RED, 6);
        old.addPoint(new Point(10, 20));
        old.addPoint(new Point(30, 40));
        legacy.sTheme = Settings.THEME_BLACK;
        legacy.sIsUseFingerOffset = Settings.FINGER_OFFSET_LEFT;
        legacy.penColor = Color.BLUE;
        legacy.penSize = 9;
        BoardData.saveObject(context, legacy);

        // Launching must carry page position, line, image and settings over into the current
        // format.
        HwrNotesActivity board = launch();

        assertEquals(1, pages(board).size());
        DataBoard.PagePreview preview = Settings.data.getPagePreviewArray().get(0);
        assertEquals(30, preview.pagePosX);
        assertEquals(40, preview.pagePosY);
        DataPage page = storedPage(preview.id);
        assertEquals(Color.RED, page.lines.get(0).penColor);
        assertEquals(6, page.lines.get(0).penSize);
        assertEquals(new Point(30, 40), page.lines.get(0).points.get(1).getPoint());
        assertTrue(file("p" + preview.id + ".png").exists());
        assertEquals(Settings.THEME_BLACK, Settings.getTheme());
        assertEquals(Settings.FINGER_OFFSET_LEFT, Settings.getFingerOffset());
        assertEquals(Color.BLUE, Settings.data.getPenColor());
        assertEquals(9, Settings.data.getPenSize());

        // A second start must not import again: one page stays, board.dat exists and the legacy
        // object holds no page array.
        board = restartApp();
        assertEquals(1, pages(board).size());
        assertTrue(file("board.dat").exists());
        assertNull(BoardData.getObject(context).getPageDataArray());
    }

    @Test
    public void job10_tapOnThumbnailOpensThatPage() throws Exception {
        HwrNotesActivity board = drawPage(10, 10, 50, 60, 90, 100);
        DrawerActivity page = openPage(board, 0);
        // The drawing screen gets the tapped page's id as the "id" extra and loads its stroke,
        // whose middle point is 50,60.
        assertEquals(0, page.getIntent().getIntExtra("id", -1));
        assertEquals(1, drawer(page).pageData.lines.size());
        assertEquals(new Point(50, 60), drawer(page).pageData.lines.get(0).points.get(1).getPoint());
    }

    @Test
    public void job11_draggedThumbnailKeepsItsPlaceAfterRestart() throws Exception {
        HwrNotesActivity board = drawPage();
        BoardPage thumbnail = pages(board).get(0);
        assertEquals(50, Settings.data.getPagePreview(0).pagePosX);
        // The finger moves by 50,60, so x goes from 50 to 100 and y ends at 110; being a drag, it
        // starts no activity.
        stroke(thumbnail, 10, 10, 60, 70, 60, 70);
        assertNull(shadowOf(board).getNextStartedActivity());

        // After restart the new position is read back from storage.
        restartApp();
        assertEquals(100, Settings.data.getPagePreview(0).pagePosX);
        assertEquals(110, Settings.data.getPagePreview(0).pagePosY);
    }

    @Test
    public void job12_thumbnailDraggedIntoTheDeleteCornerIsDeleted() throws Exception {
        HwrNotesActivity board = drawPage();
        BoardPage thumbnail = pages(board).get(0);
        ImageView info = board.findViewById(R.id.info_msg);

        touch(thumbnail, MotionEvent.ACTION_DOWN, 10, 10);
        // Relative to the thumbnail, (-30, 290) lies in the delete corner, and the delete sign
        // shows while the finger is there.
        touch(thumbnail, MotionEvent.ACTION_MOVE, -30, 290);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(R.drawable.delete_sign, resId(info.getDrawable()));
        touch(thumbnail, MotionEvent.ACTION_UP, -30, 290);
        // 300 ms lets the removal finish before the thumbnail, its data and image files and its
        // board entry are checked gone.
        idle(300);

        assertTrue(pages(board).isEmpty());
        assertFalse(file("p0.dat").exists());
        assertFalse(file("p0.png").exists());
        assertTrue(Settings.data.loadBoard().arrPagePreview.isEmpty());
    }

    @Test
    public void job13_deleteHintAndAboutShowAndHide() throws Exception {
        HwrNotesActivity board = launch();
        ImageView info = board.findViewById(R.id.info_msg);
        View about = board.findViewById(R.id.about_msg);

        // The Delete message shows delete_info and is gone after 1.7 s; a tap also hides it.
        click("Delete");
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(R.drawable.delete_info, resId(info.getDrawable()));
        idle(1700);
        assertEquals(View.GONE, info.getVisibility());
        click("Delete");
        info.performClick();
        idle(200);
        assertEquals(View.GONE, info.getVisibility());

        // The About message hides on a tap, and by itself within 3.2 s.
        click("About");
        assertEquals(View.VISIBLE, about.getVisibility());
        about.performClick();
        idle(200);
        assertEquals(View.GONE, about.getVisibility());
        click("About");
        idle(3200);
        assertEquals(View.GONE, about.getVisibility());
    }
}
