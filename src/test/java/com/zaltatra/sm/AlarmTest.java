/*
 * Drives the alarm feature end to end through the app's own screens and receivers: picking a date
 * and time on the alarm screen, what is stored in the page and in its board preview, which alarm
 * clock AlarmManager holds, the notification a fired alarm posts, and the rearm after boot. Each
 * test builds pages with the base class helpers, which leave the board on top, then opens the
 * alarm screen from a page's drawing screen. Armed alarms are read back as the next alarm clock
 * and compared by minute or by second, because the stored alarm strings carry no seconds.
 */
package com.zaltatra.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmTest extends AppTestBase {

    /**
     * Robolectric's view of the AlarmManager, used to list every scheduled PendingIntent so it can
     * be cancelled.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** Minute of the armed alarm clock, or -1 when none is armed. */
    private long armedMinute() {
        AlarmManager.AlarmClockInfo next = context.getSystemService(AlarmManager.class).getNextAlarmClock();
        // Dividing by 60000 drops seconds and milliseconds, so a trigger at 21:30:00 matches a
        // Calendar at 21:30:42.
        return next == null ? -1 : next.getTriggerTime() / 60000;
    }

    /**
     * Seconds from now to the armed alarm clock, rounded so that a trigger 9.6 s away reads 10; it
     * throws when nothing is armed, because getNextAlarmClock is then null.
     */
    private long armedInSeconds() {
        long in = context.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime()
                - System.currentTimeMillis();
        return Math.round(in / 1000.0);
    }

    /**
     * Opens the page's drawing screen from the board, taps its alarm button and follows into the
     * screen it starts, so board, drawing and alarm screen are all on the back stack.
     */
    private AlarmSetupActivity openAlarmScreen(HwrNotesActivity board, int page) throws Exception {
        DrawerActivity drawing = openPage(board, page);
        drawing.findViewById(R.id.alarm_btn).performClick();
        return follow();
    }

    /**
     * Adapter behind one of the alarm screen's grids, cast to the shared adapter type so that its
     * position helpers can be called.
     */
    private static DateTimeCtrl.HwrBaseAdapter adapter(AlarmSetupActivity screen, int grid) {
        return (DateTimeCtrl.HwrBaseAdapter) ((GridView) screen.findViewById(grid)).getAdapter();
    }

    @Test
    public void job14_chosenTimeIsStoredShownAndArmed() throws Exception {
        // Picks the day after the preselected one, then hour 21 and minute 30, through the grids'
        // own item clicks, as a tap would.
        AlarmSetupActivity screen = openAlarmScreen(drawPage(), 0);
        GridView days = screen.findViewById(R.id.date_control);
        int today = ((DateTimeCtrl.DateAdapter) days.getAdapter()).getSelectedPos();
        days.performItemClick(null, today + 1, 0);
        GridView hours = screen.findViewById(R.id.time_hour_control);
        hours.performItemClick(null, ((DateTimeCtrl.TimeHourAdapter) hours.getAdapter()).getPosByHour(21), 0);
        GridView mins = screen.findViewById(R.id.time_min_control);
        mins.performItemClick(null, ((DateTimeCtrl.TimeMinAdapter) mins.getAdapter()).getPosByMin(30), 0);

        // The day grid preselects the day of now plus 15 minutes, so the expected date starts
        // there; at 23:50 that is already tomorrow, and the chosen day is the one after.
        Calendar chosen = in(Calendar.MINUTE, 15);
        chosen.add(Calendar.DATE, 1);
        chosen.set(Calendar.HOUR_OF_DAY, 21);
        chosen.set(Calendar.MINUTE, 30);
        String shown = ((TextView) screen.findViewById(R.id.datetime_display)).getText().toString();
        assertTrue(shown, shown.startsWith(new SimpleDateFormat("dd MMM yyyy").format(chosen.getTime())));
        // Accepts both the 12-hour and the 24-hour rendering of 21:30.
        assertTrue(shown, shown.endsWith("9:30 PM") || shown.endsWith("21:30"));

        screen.findViewById(R.id.dialogButtonOK).performClick();
        // OK finishes the alarm screen; the alarm must then be on disk in the page and in the
        // board's preview list, armed for the same minute, and shown by the enabled alarm icon.
        DrawerActivity drawing = (DrawerActivity) leave();
        assertEquals(alarmString(chosen), storedPage(0).alarmDT);
        assertEquals(alarmString(chosen), Settings.data.loadBoard().arrPagePreview.get(0).alarmDT);
        assertEquals(chosen.getTimeInMillis() / 60000, armedMinute());
        assertEquals(R.drawable.icon_alarm_enabled_selector,
                resId(((ImageView) drawing.findViewById(R.id.alarm_btn)).getDrawable()));
    }

    @Test
    public void cancelOrAPastTimeClearsTheAlarm() throws Exception {
        HwrNotesActivity board = drawPage();
        // A stored alarm for tomorrow is expected to be cleared by Cancel, both on disk and in
        // AlarmManager.
        storeAlarm(0, in(Calendar.DATE, 1));
        AlarmSetupActivity screen = openAlarmScreen(board, 0);
        screen.findViewById(R.id.dialogButtonCancel).performClick();
        assertEquals("", storedPage(0).alarmDT);
        assertEquals(-1, armedMinute());

        // Two leaves go from the alarm screen back through the drawing screen to the board.
        leave();
        board = (HwrNotesActivity) leave();
        screen = openAlarmScreen(board, 0);
        // Yesterday at 10:00 is in the past, so OK must store no alarm, neither in the page nor in
        // its preview.
        Calendar past = in(Calendar.DATE, -1);
        ((DateTimeCtrl) screen.findViewById(R.id.datetime_picker)).selectTime(past.get(Calendar.YEAR),
                past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH), 10, 0);
        screen.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals("", storedPage(0).alarmDT);
        assertEquals("", Settings.data.getPagePreview(0).alarmDT);
    }

    @Test
    public void alarmStripIsGreenTodayGreyLaterAndBlinksRedWhenDue() throws Exception {
        // Three pages, each checked by the colour of the first rectangle its thumbnail draws,
        // which is the alarm strip.
        drawPage();
        drawPage();
        drawPage();
        Calendar now = Calendar.getInstance();
        Calendar midnight = in(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        Calendar laterToday = Calendar.getInstance();
        // Halfway between now and the coming midnight: still today but later; at 22:00 that is
        // 23:00.
        laterToday.setTimeInMillis(now.getTimeInMillis() + (midnight.getTimeInMillis() - now.getTimeInMillis()) / 2);
        storeAlarm(0, laterToday);
        storeAlarm(1, in(Calendar.DATE, 2));
        // An hour ago: due, so its strip is expected red.
        storeAlarm(2, in(Calendar.HOUR_OF_DAY, -1));
        // Restart so that the board is built from the stored alarms.
        HwrNotesActivity board = restartApp();

        assertEquals(Settings.ALARM_COLOR_GREEN, drawn(pages(board).get(0)).getDrawnRect(0).paint.getColor());
        assertEquals(Settings.ALARM_COLOR_GREY, drawn(pages(board).get(1)).getDrawnRect(0).paint.getColor());
        assertEquals(Settings.ALARM_COLOR_RED, drawn(pages(board).get(2)).getDrawnRect(0).paint.getColor());
        // 500 ms later the due strip is dark grey, the other half of its blink.
        idle(500);
        assertEquals(Color.DKGRAY, drawn(pages(board).get(2)).getDrawnRect(0).paint.getColor());

        // Keeps the thumbnail shown before Settings; after coming back, no invalidation may reach
        // it within a second, so its blinking does not go on.
        BoardPage old = pages(board).get(2);
        click("Settings");
        follow();
        back();
        shadowOf(old).clearWasInvalidated();
        idle(1000);
        assertFalse(shadowOf(old).wasInvalidated());
    }

    @Test
    public void pickedDayStaysTheSameAfterTheClocksGoForward() throws Exception {
        // The default zone is process-wide, so it is put back in finally for the tests that run
        // later.
        TimeZone before = TimeZone.getDefault();
        // First zone that has daylight saving but is not in it today, so some later day lies past
        // a forward change; get throws if no zone matches.
        TimeZone zone = Arrays.stream(TimeZone.getAvailableIDs()).map(TimeZone::getTimeZone)
                .filter(z -> z.useDaylightTime() && !z.inDaylightTime(new Date())).findFirst().get();
        TimeZone.setDefault(zone);
        try {
            Calendar summer = in(Calendar.DATE, 1);
            while (!zone.inDaylightTime(summer.getTime())) summer.add(Calendar.DATE, 1);
            DateTimeCtrl ctrl = openAlarmScreen(drawPage(), 0).findViewById(R.id.datetime_picker);
            ctrl.selectTime(summer.get(Calendar.YEAR), summer.get(Calendar.MONTH), summer.get(Calendar.DATE), 10, 0);
            // The picked day must survive the hour lost at the change, compared by day of year.
            assertEquals(summer.get(Calendar.DAY_OF_YEAR), ctrl.getSelectedTime().get(Calendar.DAY_OF_YEAR));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void job15_firedReminderNotifiesRearmsAndRefreshesTheBoard() throws Exception {
        // Page 0's alarm is due now and page 1's is tomorrow.
        HwrNotesActivity board = drawPage();
        drawPage();
        storeAlarm(0, Calendar.getInstance());
        Calendar tomorrow = in(Calendar.DATE, 1);
        storeAlarm(1, tomorrow);
        View shownBoard = board.findViewById(R.id.board_container);

        // Delivers the alarm broadcast to the Alarm receiver as AlarmManager would, then runs 1.6
        // s of posted main-looper work.
        context.sendBroadcast(new Intent(context, Alarm.class));
        idle(1600);

        // The fired alarm is expected as notification 1001 on channel "1", whose tap opens the
        // board activity.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("1", notification.getChannelId());
        assertEquals(HwrNotesActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // After firing, the next alarm armed is page 1's, tomorrow.
        assertEquals(tomorrow.getTimeInMillis() / 60000, armedMinute());
        // The board's container view is replaced, showing that the board was rebuilt.
        assertNotSame(shownBoard, board.findViewById(R.id.board_container));

        // Opening a new page from the board is expected to remove the notification.
        click("New");
        follow();
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1001));
    }

    @Test
    public void job16_bootRearmsTheClosestAlarmAndPastOnesSoon() throws Exception {
        drawPage();
        drawPage();
        Calendar tomorrow = in(Calendar.DATE, 1);
        storeAlarm(0, tomorrow);
        // Cancels every scheduled operation, as a reboot would, so that nothing is armed before
        // the boot broadcast.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        assertEquals(-1, armedMinute());

        // The boot broadcast must rearm the closest stored alarm, tomorrow's.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(tomorrow.getTimeInMillis() / 60000, armedMinute());

        // An alarm missed an hour ago is expected to be rearmed 10 seconds after boot.
        storeAlarm(1, in(Calendar.HOUR_OF_DAY, -1));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(10, armedInSeconds());
    }

    @Test
    public void closestAlarmRules() {
        // Three pages on an in-memory board: alarms in three days, in two days, and none.
        DataBoard board = new DataBoard();
        board.getPage(board.createPage()).alarmDT = alarmString(in(Calendar.DATE, 3));
        board.getPage(board.createPage()).alarmDT = alarmString(in(Calendar.DATE, 2));
        board.getPage(board.createPage()).alarmDT = "";
        // The earliest future alarm is armed; the page with an empty string arms nothing.
        new Alarm().loadClosestAlarm(context, board, false);
        assertEquals(in(Calendar.DATE, 2).getTimeInMillis() / 60000, armedMinute());

        // An alarm at this very minute: with false the two-day alarm stays armed, with true an
        // alarm is armed within 10 seconds.
        board.getPage(2).alarmDT = alarmString(Calendar.getInstance());
        new Alarm().loadClosestAlarm(context, board, false);
        assertEquals(in(Calendar.DATE, 2).getTimeInMillis() / 60000, armedMinute());
        new Alarm().loadClosestAlarm(context, board, true);
        assertTrue(armedInSeconds() <= 10);
        // A past alarm with true is armed exactly 10 seconds from now.
        board.getPage(2).alarmDT = alarmString(in(Calendar.HOUR_OF_DAY, -1));
        new Alarm().loadClosestAlarm(context, board, true);
        assertEquals(10, armedInSeconds());

        // A board with no pages leaves no alarm clock armed.
        new Alarm().loadClosestAlarm(context, new DataBoard(), false);
        assertEquals(-1, armedMinute());
    }

    @Test
    public void dateTimeGridStartsAtNowPlus15AndFollowsTheWeekStart() throws Exception {
        launch();
        // The week setting is changed after launch and before the page is drawn, so the alarm
        // screen opens with it.
        Settings.setCalendarWeek("3");
        HwrNotesActivity board = drawPage();
        AlarmSetupActivity screen = openAlarmScreen(board, 0);
        DateTimeCtrl ctrl = screen.findViewById(R.id.datetime_picker);
        Calendar min = in(Calendar.MINUTE, 15);

        // With this week setting header cell head1 is hidden and head8 shown.
        assertEquals(View.GONE, ctrl.findViewById(R.id.head1).getVisibility());
        assertEquals(View.VISIBLE, ctrl.findViewById(R.id.head8).getVisibility());
        DateTimeCtrl.DateAdapter days = (DateTimeCtrl.DateAdapter) adapter(screen, R.id.date_control);
        int minDay = days.getSelectedPos();
        // In the seven-wide day grid the preselected day sits in column (DAY_OF_WEEK + 5) % 7, so
        // Monday (2) is column 0 and Sunday (1) is column 6.
        assertEquals((min.get(Calendar.DAY_OF_WEEK) + 5) % 7, minDay % 7);
        assertEquals(min.get(Calendar.HOUR_OF_DAY), ctrl.getSelectedTime().get(Calendar.HOUR_OF_DAY));
        // The preselected minute is rounded down to tens: 14:47 becomes 14:40.
        assertEquals(min.get(Calendar.MINUTE) / 10 * 10, ctrl.getSelectedTime().get(Calendar.MINUTE));
        DateTimeCtrl.TimeHourAdapter hours = (DateTimeCtrl.TimeHourAdapter) adapter(screen, R.id.time_hour_control);
        DateTimeCtrl.TimeMinAdapter mins = (DateTimeCtrl.TimeMinAdapter) adapter(screen, R.id.time_min_control);
        int minHourPos = hours.getPosByHour(min.get(Calendar.HOUR_OF_DAY));
        // The hour cell before the first allowed hour is disabled whenever that hour is past 0.
        assertEquals(min.get(Calendar.HOUR_OF_DAY) > 0, hours.isDisabledPos(minHourPos - 1));
        assertEquals(false, hours.isDisabledPos(minHourPos));
        // For a first allowed time such as 14:47 the :00 minute cell is disabled.
        assertEquals(min.get(Calendar.MINUTE) > 0, mins.isDisabledPos(mins.getPosByMin(0)));

        ((GridView) screen.findViewById(R.id.date_control)).performItemClick(null, minDay - 1, 0);
        // A click on the day before the first allowed one leaves the selection where it was.
        assertEquals(minDay, days.getSelectedPos());
        ((GridView) screen.findViewById(R.id.date_control)).performItemClick(null, minDay + 1, 0);
        assertEquals(false, hours.isDisabledPos(hours.getPosByHour(0)));
    }
}
