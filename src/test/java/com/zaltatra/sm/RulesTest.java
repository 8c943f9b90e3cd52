/*
 * Exercises Util helpers, the page ids and cascade positions of DataBoard, and the loading of data
 * files that hold the wrong class, mostly by direct calls. Tests set the static Settings.SCREEN_X
 * and SCREEN_Y, which stay set for whatever runs later in the same process.
 */
package com.zaltatra.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RulesTest extends AppTestBase {

    @Test
    public void alarmStringsParseAndDisplay() throws Exception {
        launch();
        // Alarm strings are year, month, day, hour and minute; the month is zero-based as in
        // GregorianCalendar, so 0 is January.
        Calendar parsed = Util.alarmString2Calendar("2024 0 15 9 30");
        // Dividing by 60000 compares whole minutes, ignoring leftover seconds and milliseconds.
        assertEquals(new GregorianCalendar(2024, 0, 15, 9, 30).getTime().getTime() / 60000,
                parsed.getTimeInMillis() / 60000);
        assertNull(Util.alarmString2Calendar(""));
        // getDTElement gives 0 for a non-numeric field and for an index past the last field.
        assertEquals(0, Util.getDTElement("2024 x 15", 1));
        assertEquals(0, Util.getDTElement("2024 0", 4));

        assertEquals("15 Jan", Util.getAlarmDisplayText("2024 0 15 9 30"));
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 30);
        // An alarm today shows its clock time, in either 12-hour or 24-hour form, while another
        // day shows day and month, as above.
        String todays = Util.getAlarmDisplayText(alarmString(today));
        assertTrue(todays, todays.equals("9:30 AM") || todays.equals("09:30"));
        assertEquals("", Util.getAlarmDisplayText(""));
    }

    @Test
    public void previewPointsFollowTheOrientation() {
        DataPage page = new DataPage();
        page.addLine(0, 1);
        page.addPoint(new Point(400, 80));
        ArrayList<DataPage.Line.Pt> points = page.lines.get(0).points;
        Settings.SCREEN_X = 800;
        Settings.SCREEN_Y = 1600;
        // On a portrait screen axis 1 gives 100 and axis 2 gives 20, matching x 400 and y 80 each
        // divided by 4; landscape swaps them.
        assertEquals(100, Util.getPtValue(points, 0, 1, 4));
        assertEquals(20, Util.getPtValue(points, 0, 2, 4));
        Settings.SCREEN_X = 1600;
        Settings.SCREEN_Y = 800;
        assertEquals(20, Util.getPtValue(points, 0, 1, 4));
        assertEquals(100, Util.getPtValue(points, 0, 2, 4));
    }

    @Test
    public void copyDirectoryCopiesNestedFolders() throws Exception {
        File from = new File(context.getCacheDir(), "from");
        new File(from, "a/b").mkdirs();
        Files.write(new File(from, "a/b/c.txt").toPath(), "note".getBytes());
        Files.write(new File(from, "top.txt").toPath(), "top".getBytes());
        // Neither the target nor its parent exists yet, so copyDirectory must create both.
        File to = new File(context.getCacheDir(), "to/deeper");

        Util.copyDirectory(from, to);

        assertEquals("note", new String(Files.readAllBytes(new File(to, "a/b/c.txt").toPath())));
        assertEquals("top", new String(Files.readAllBytes(new File(to, "top.txt").toPath())));
    }

    @Test
    public void boardIdsOrderAndCascade() {
        Settings.SCREEN_X = 320;
        Settings.SCREEN_Y = 470;
        DataBoard board = new DataBoard();
        for (int i = 0; i < 6; i++) board.createPage();
        // On a 320x470 screen pages step by 50 from (50, 50) to (200, 200); page 4 then drops x to
        // 150 while y keeps growing.
        assertEquals(new Point(50, 50), new Point(board.getPage(0).pagePosX, board.getPage(0).pagePosY));
        assertEquals(new Point(200, 200), new Point(board.getPage(3).pagePosX, board.getPage(3).pagePosY));
        assertEquals(new Point(150, 250), new Point(board.getPage(4).pagePosX, board.getPage(4).pagePosY));
        assertEquals(new Point(200, 300), new Point(board.getPage(5).pagePosX, board.getPage(5).pagePosY));

        board.deletePage(2);
        board.deletePage(5);
        // With ids 2 and 5 freed, the new page gets 5, so the gap at 2 is not reused.
        assertEquals(5, board.createPage());
        board.putOnFront(1);
        int[] order = new int[5];
        for (int i = 0; i < 5; i++) order[i] = board.getPageDataArray().get(i).id;
        // putOnFront moves page 1 to the end of the array, keeping the others in order.
        assertEquals("[0, 3, 4, 5, 1]", java.util.Arrays.toString(order));
    }

    @Test
    public void dataFileNamingAnUnexpectedClassLoadsAsNoData() throws Exception {
        context.getFilesDir().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file("board.dat")))) {
            out.writeObject(new Date());
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file("p0.dat")))) {
            out.writeObject(new Date());
        }
        // Nothing is launched yet here, so the static context is set by hand before DataManager
        // runs.
        Settings.currentContext = context;
        assertNull(new DataManager().loadBoard());
        assertNull(new DataManager().getPage(0));

        HwrNotesActivity board = launch();
        assertTrue(pages(board).isEmpty());
    }
}
