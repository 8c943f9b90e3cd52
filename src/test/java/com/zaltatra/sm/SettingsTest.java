/*
 * Drives the settings screen and the export and import paths the way a user does, by clicking list
 * rows, dialog entries and menu items under Robolectric. It then checks summaries, applied
 * backgrounds, stored values and the files on disk. tap and choose are the two click helpers, and
 * each follows its click with idle(0) so the dialog or change it starts is in place before the
 * next step.
 */
package com.zaltatra.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends AppTestBase {

    /** Taps the preference row with this key, as a user taps it in the list. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        int i = row(settings, key);
        // The row's view is built from the adapter and clicked with its position and id, so the
        // list's own click handling runs; row gives the index for the key.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle(0);
    }

    private static void choose(SettingsActivity settings, String key, int entry) {
        tap(settings, key);
        // tap opens the preference's choice dialog, and clicking entry n of the latest alert
        // dialog picks that choice; entry 3 of calendar_week_start stores "3", shown as Monday.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
        idle(0);
    }

    private static CharSequence summary(SettingsActivity settings, String key) {
        // findPreference returns null for an unknown key, so a wrong key fails here with a
        // NullPointerException.
        return settings.getPreferenceScreen().findPreference(key).getSummary();
    }

    private File exported(String name) {
        // Exported files are expected in a HandwritingNotesData folder under the app's external
        // Documents directory.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "HandwritingNotesData/" + name);
    }

    @Test
    public void job17_settingsAreShownAsSummariesAppliedAndKept() throws Exception {
        launch();
        click("Settings");
        SettingsActivity settings = follow();
        assertEquals("Blue", summary(settings, "theme"));
        // The upgrade row is absent from the list, so row returns -1.
        assertEquals(-1, row(settings, "Upgrade to Full version"));

        choose(settings, "theme", 1);
        choose(settings, "finger_offset", 2);
        choose(settings, "calendar_week_start", 3);
        assertEquals("Cork yellow", summary(settings, "theme"));
        assertEquals("Left", summary(settings, "finger_offset"));
        assertEquals("Monday", summary(settings, "calendar_week_start"));
        // The chosen theme is applied at once to the settings screen's own background.
        assertEquals(context.getColor(R.color.cork_yellow),
                ((ColorDrawable) settings.findViewById(R.id.root_layout).getBackground()).getColor());
        HwrNotesActivity board = (HwrNotesActivity) back();
        assertEquals(R.drawable.board_bgr_cork,
                resId(((View) board.findViewById(R.id.board_container).getParent()).getBackground()));

        // After a restart the choices must come back from storage, both as Settings values and as
        // summaries.
        restartApp();
        click("Settings");
        settings = follow();
        assertEquals(Settings.THEME_YELLOW, Settings.getTheme());
        assertEquals(Settings.FINGER_OFFSET_LEFT, Settings.getFingerOffset());
        assertEquals("3", Settings.getCalendarWeek());
        assertEquals("Cork yellow", summary(settings, "theme"));
        assertEquals("Left", summary(settings, "finger_offset"));
        assertEquals("Monday", summary(settings, "calendar_week_start"));
    }

    @Test
    public void job18_exportFromTheBoardMenuCopiesTheNotes() throws Exception {
        HwrNotesActivity board = drawPage();
        shadowOf(board).clickMenuItem(R.id.menu_export);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().contains("export"));
        // Nothing is written until the dialog is confirmed.
        assertFalse(exported("p0.dat").exists());
        dialog.findViewById(R.id.dialogButtonOK).performClick();

        assertTrue(exported("p0.dat").exists());
        assertTrue(exported("p0.png").exists());
        // The exported board.dat has the same length as the one in the app's files.
        assertEquals(file("board.dat").length(), exported("board.dat").length());
    }

    @Test
    public void job19_importFromSettingsRestoresTheNotesAndAsksForARestart() throws Exception {
        drawPage();
        click("Settings");
        SettingsActivity settings = follow();
        tap(settings, "export");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        // Deleting the page file means only the import can bring it back.
        file("p0.dat").delete();

        tap(settings, "import");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.text)).getText().toString().contains("import"));
        confirm.findViewById(R.id.dialogButtonOK).performClick();

        assertTrue(file("p0.dat").exists());
        assertEquals(1, storedPage(0).lines.size());
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) restart.findViewById(R.id.text)).getText().toString().contains("restart"));
        assertTrue(restart.isShowing());
    }
}
