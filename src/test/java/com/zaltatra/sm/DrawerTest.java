/*
 * Tests the drawing screen where a page is drawn with the finger: how strokes and dots are stored,
 * finger offset and landscape rotation, undo and redo, the eraser, the colour picker, deleting the
 * page, the menu key and clearing a past alarm on open. Strokes go through the base class stroke
 * helper, which sends a down, moves and an up to the drawer view. Results are read both from the
 * live view's page data and from the page as stored on disk.
 */
package com.zaltatra.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

public class DrawerTest extends AppTestBase {

    /**
     * Points of the given line of a page.
     */
    private static List<DataPage.Line.Pt> points(DataPage page, int line) {
        return page.lines.get(line).points;
    }

    @Test
    public void job3_newOpensTheDrawingScreenOnANewPage() throws Exception {
        drawPage();
        DrawerActivity page = newPage();

        // With one page already stored, the new page gets id 1 and a second preview entry, and
        // starts with no lines.
        assertEquals(1, page.getIntent().getIntExtra("id", -1));
        assertEquals(2, Settings.data.getPagePreviewArray().size());
        assertEquals(0, drawer(page).pageData.lines.size());
    }

    @Test
    public void job4_strokesAndDotsAreSavedOnBackAndEmptyPagesDropped() throws Exception {
        DrawerActivity page = newPage();
        stroke(drawer(page), 10, 10, 50, 60, 90, 100);
        // Down and up on the same spot make a dot, stored as a line of one point.
        stroke(drawer(page), 200, 200, 200, 200);
        HwrNotesActivity board = (HwrNotesActivity) back();

        DataPage stored = storedPage(0);
        assertEquals(2, stored.lines.size());
        assertEquals(3, points(stored, 0).size());
        assertEquals(new Point(90, 100), points(stored, 0).get(2).getPoint());
        assertEquals(1, points(stored, 1).size());
        assertTrue(file("p0.png").exists());
        assertEquals(1, Settings.data.loadBoard().arrPagePreview.size());
        assertEquals(1, pages(board).size());

        // A new page left with nothing drawn is dropped: no preview entry 1 and still one
        // thumbnail.
        click("New");
        follow();
        board = (HwrNotesActivity) back();
        assertEquals(1, pages(board).size());
        assertNull(Settings.data.getPagePreview(1));
    }

    @Test
    public void drawnPointsFollowTheFingerOffset() throws Exception {
        launch();
        // A touch at (100,100) becomes (85,70) with the right offset and (130,70) with the left;
        // the first page keeps its right-offset point even though left is set before it is saved.
        Settings.setFingerOffset(Settings.FINGER_OFFSET_RIGHT);
        DrawerActivity page = newPage();
        stroke(drawer(page), 100, 100, 100, 100);
        Settings.setFingerOffset(Settings.FINGER_OFFSET_LEFT);
        back();
        page = newPage();
        stroke(drawer(page), 100, 100, 100, 100);

        assertEquals(new Point(85, 70), points(storedPage(0), 0).get(0).getPoint());
        assertEquals(new Point(130, 70), drawer(page).pageData.lines.get(0).points.get(0).getPoint());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePointsAreStoredRotatedToPortrait() throws Exception {
        drawPage(100, 30, 100, 30);
        assertEquals(Settings.SCREEN_Y - 30, points(storedPage(0), 0).get(0).x);
        assertEquals(100, points(storedPage(0), 0).get(0).y);
    }

    @Test
    public void job5_undoAndRedoWithGreyIconsWhenNothingIsLeft() throws Exception {
        DrawerActivity page = newPage();
        ImageView undo = page.findViewById(R.id.undo_btn);
        ImageView redo = page.findViewById(R.id.redo_btn);
        stroke(drawer(page), 10, 10, 50, 50);
        stroke(drawer(page), 100, 100, 150, 150);

        // After one undo the redo icon becomes active; after the second no line is left and undo
        // turns grey.
        undo.performClick();
        assertEquals(1, drawer(page).pageData.lines.size());
        assertEquals(R.drawable.icon_redo_selector, resId(redo.getDrawable()));
        undo.performClick();
        assertEquals(0, drawer(page).pageData.lines.size());
        assertEquals(R.drawable.icon_undo_grey, resId(undo.getDrawable()));
        // Two redos bring both lines back in order, greying redo and reactivating undo.
        redo.performClick();
        redo.performClick();
        assertEquals(2, drawer(page).pageData.lines.size());
        assertEquals(new Point(150, 150), points(drawer(page).pageData, 1).get(1).getPoint());
        assertEquals(R.drawable.icon_redo_grey, resId(redo.getDrawable()));
        assertEquals(R.drawable.icon_undo_selector, resId(undo.getDrawable()));
    }

    @Test
    public void job6_eraserRemovesTheTouchedStrokeAndThePenReturns() throws Exception {
        DrawerActivity page = newPage();
        ImageView erase = page.findViewById(R.id.erase_btn);
        stroke(drawer(page), 10, 10, 50, 10, 100, 10);
        stroke(drawer(page), 10, 200, 100, 200);

        // Eraser mode swaps the button to the pencil icon and shows a warning.
        erase.performClick();
        assertEquals(R.drawable.icon_pencil_selector, resId(erase.getDrawable()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.eraser_warning).getVisibility());
        // A touch at (55,15), 5 px below the first stroke, removes that stroke and leaves the one
        // at y 200.
        stroke(drawer(page), 55, 15, 55, 15);
        assertEquals(1, drawer(page).pageData.lines.size());
        assertEquals(200, points(drawer(page).pageData, 0).get(0).y);

        // Redo brings the erased stroke back; by 1.1 s the eraser has turned itself off and the
        // eraser icon returns.
        page.findViewById(R.id.redo_btn).performClick();
        assertEquals(2, drawer(page).pageData.lines.size());
        idle(1100);
        assertFalse(drawer(page).isEraseMode());
        assertEquals(R.drawable.icon_eraser_selector, resId(erase.getDrawable()));
        assertEquals(View.GONE, page.findViewById(R.id.eraser_warning).getVisibility());
    }

    @Test
    public void job7_colorPickerSetsThePenOfNewStrokes() throws Exception {
        DrawerActivity page = newPage();
        ViewGroup toolBar = page.findViewById(R.id.tool_bar);
        // The first tool bar item is the pen button that opens the colour picker.
        assertTrue(toolBar.getChildAt(0) instanceof ImageViewEx);
        toolBar.getChildAt(0).performClick();
        ColorPickerActivity picker = follow();

        ViewGroup root = (ViewGroup) picker.findViewById(R.id.status_bar).getParent();
        // The colour area is the second child of the picker's root view.
        View colors = root.getChildAt(1);
        // Pressing alone must not close the picker; lifting at the far corner does, and leave then
        // returns to the drawing screen.
        touch(colors, MotionEvent.ACTION_DOWN, 40, 40);
        assertFalse(picker.isFinishing());
        touch(colors, MotionEvent.ACTION_UP, colors.getWidth(), colors.getHeight());
        assertTrue(picker.isFinishing());
        leave();

        stroke(drawer(page), 10, 10, 50, 50);
        DataPage.Line line = drawer(page).pageData.lines.get(0);
        // New strokes take the picked colour and size, and the pen button draws its circle in that
        // colour.
        assertEquals(0xff9609c1, line.penColor);
        assertEquals(18, line.penSize);
        ImageViewEx pen = (ImageViewEx) ((ViewGroup) page.findViewById(R.id.tool_bar)).getChildAt(0);
        assertEquals(0xff9609c1, drawn(pen).getDrawnCircle(0).paint.getColor());
    }

    @Test
    public void job8_deletingThePageWhileDrawingRemovesItsFilesAndEntry() throws Exception {
        HwrNotesActivity board = drawPage();
        DrawerActivity page = openPage(board, 0);

        // Delete asks for confirmation; OK finishes the screen and removes the page's data, image
        // and preview entry.
        click("Delete");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(page.isFinishing());
        assertFalse(file("p0.dat").exists());
        assertFalse(file("p0.png").exists());
        assertNull(Settings.data.getPagePreview(0));
        board = (HwrNotesActivity) leave();
        assertTrue(pages(board).isEmpty());
    }

    @Test
    public void job9_menuKeyTogglesTheToolBars() throws Exception {
        DrawerActivity page = newPage();
        View toolBar = page.findViewById(R.id.tool_bar);
        View toolBarEx = page.findViewById(R.id.tool_bar_ex);

        // The menu key hides both tool bars and a second press shows them again, each checked
        // after 200 ms.
        key(page, KeyEvent.KEYCODE_MENU);
        idle(200);
        assertEquals(View.GONE, toolBar.getVisibility());
        assertEquals(View.GONE, toolBarEx.getVisibility());
        key(page, KeyEvent.KEYCODE_MENU);
        idle(200);
        assertEquals(View.VISIBLE, toolBar.getVisibility());
        assertEquals(View.VISIBLE, toolBarEx.getVisibility());
    }

    @Test
    public void job21_openingAPageWithAPastAlarmClearsIt() throws Exception {
        HwrNotesActivity board = drawPage();
        // A past alarm is stored and the app restarted so the board loads it.
        storeAlarm(0, in(Calendar.HOUR_OF_DAY, -1));
        board = restartApp();

        // Opening the page must clear the alarm on disk and in the board, and show the disabled
        // alarm icon.
        DrawerActivity page = openPage(board, 0);

        assertEquals("", storedPage(0).alarmDT);
        assertEquals("", Settings.data.loadBoard().arrPagePreview.get(0).alarmDT);
        assertEquals(R.drawable.icon_alarm_disabled_selector,
                resId(((ImageView) page.findViewById(R.id.alarm_btn)).getDrawable()));
    }
}
