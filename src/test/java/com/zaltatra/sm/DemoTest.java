/*
 * Exercises the demo and unpaid purchase builds by turning their Settings flags on before a
 * restart; the base class turns them off after each test. In both, the board shows no pages after
 * the restart and a dialog offers an upgrade, through the store link or through the purchase
 * screen. The demo build also refuses alarms and closes itself after a while.
 */
package com.zaltatra.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zaltatra.iap.PaymentIapActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The demo and unpaid builds, reached only by setting their flags here. */
public class DemoTest extends AppTestBase {

    /**
     * Text of the R.id.text view in the most recent dialog.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void job20_demoBuildErasesPagesRefusesAlarmsAndCloses() throws Exception {
        drawPage();
        // The flag is set after the page is drawn, so the restart finds a stored page to erase.
        Settings.DEMO_MODE = true;
        HwrNotesActivity board = restartApp();

        assertTrue(pages(board).isEmpty());
        assertFalse(file("p0.dat").exists());
        assertTrue(dialogText().contains("DEMO"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonUpgr).performClick();
        assertEquals("market://details?id=com.zaltatra.sm",
                shadowOf(board).getNextStartedActivity().getDataString());

        click("Settings");
        assertTrue(row(follow(), "Upgrade to Full version") >= 0);
        leave();

        board = drawPage();
        DrawerActivity drawing = openPage(board, 0);
        drawing.findViewById(R.id.alarm_btn).performClick();
        AlarmSetupActivity screen = follow();
        // Saving an alarm in the demo build shows the demo dialog instead; after it no alarm is
        // stored and the alarm screen finishes.
        screen.findViewById(R.id.dialogButtonOK).performClick();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("DEMO"));
        demo.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals("", storedPage(0).alarmDT);
        assertTrue(screen.isFinishing());

        // After 15 minutes of main-looper time the demo board finishes itself.
        idle(15 * 60 * 1000);
        assertTrue(board.isFinishing());
    }

    @Test
    public void unpaidIapBuildUpgradesThroughThePurchaseScreen() throws Exception {
        drawPage();
        Settings.GOOGLE_IAP_MODE = true;
        HwrNotesActivity board = restartApp();

        assertTrue(pages(board).isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonUpgr).performClick();
        Intent upgrade = shadowOf(board).getNextStartedActivity();
        assertEquals(PaymentIapActivity.class.getName(), upgrade.getComponent().getClassName());
    }
}
