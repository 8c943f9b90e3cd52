/*
 * Shows a date-and-time picker made of three scrolling grids: a day grid sized seven cells wide,
 * an hour column and a ten-minute column. Each grid has an adapter with ELEMENTS_COUNT cells, and
 * a cell's value comes from its position, by day offset from an anchor day or by modulo.
 * Construction inflates the layout, sizes the grids from the screen, and then selects the earliest
 * allowed time, now plus OFFSET_MIN minutes, as the minimum. The click handlers and selectTime
 * keep the hour and minute limits in step with the chosen day, so they lock to that minimum only
 * on its day. Accepted changes are reported to the single registered listener as the Calendar
 * built by getSelectedTime.
 */
package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeCtrl extends LinearLayout {
    public static final int OFFSET_MIN = 15;
    /**
     * This is 15 minutes in milliseconds: 1000 * 60 * 15 = 900000, which fits in int before it is
     * widened to long.
     */
    public static final long OFFSET_MS = 1000 * 60 * OFFSET_MIN;
    /**
     * This is the gap in pixels between grid cells, used for both directions by initGridView.
     */
    private final int GRID_SPACING = 2;
    private Context context = null;
    /**
     * This is the height of one cell and the unit of every grid size. reLayout sets it to a ninth
     * of the available size, and getView reads it whenever a new cell is created.
     */
    private int m_cellSize;
    private GridView dateView;
    private GridView timeHourView;
    private GridView timeMinView;
    /**
     * These are the grid positions of the earliest allowed day, hour and minute, together with the
     * hour and minute values. setInitialPositions sets all of them, and the grids use them to
     * decide when hours and minutes are locked.
     */
    private int minDayPos;
    private int minHour;
    private int minHourPos;
    private int minMin;
    private int minMinPos;
    // Handler for date changes
    public interface TimeChangedListener {
        // This is how the data is passed back to activity
        void onTimeChanged(Calendar cd);
    }
    /**
     * Only one listener is kept, so a later registration replaces the earlier one.
     */
    private TimeChangedListener eventListener = null;

    public DateTimeCtrl(Context context) {
        super(context);
        // The context is stored before init because inflation and all three adapters read it.
        this.context = context;
        init();
    }

    public DateTimeCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Function to initialize the external event listener
     * @param listener      TimeChangedListener
     */
    public void registerListener(TimeChangedListener listener) {
        eventListener = listener;
    }

    /**
     * Function for internal time changes. It calls the registered listener with the currently selected time.
     */
    private void notifyDateChanged() {
        //We should call the listener only if there is referenced item
        if (eventListener != null) {
            // Calling the listener here
            eventListener.onTimeChanged(getSelectedTime());
        }
    }

    /**
     * Functions for setting, or selection of initial time
     * @param year                  year of initial time
     * @param month                 month of initial time
     * @param day                   day of initial time
     * @param hour                  hour of initial time
     * @param min                   min of initial time
     */
    public void selectTime(int year, int month, int day, int hour, int min) {
        //We set the calendar time ourself
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeZone(TimeZone.getDefault());
        // The date is built at noon, like the anchor day in setInitialPositions, so getPosByDate's
        // rounded difference lands on whole days. The month is zero-based, as Calendar.set
        // expects.
        tmp.set(year, month, day, 12, 0);

        // Values are mapped to positions as given. getPosByDate only clamps a negative result to
        // 0, and minutes are reduced to their ten-minute cell.
        int dayPos = ((DateAdapter)dateView.getAdapter()).getPosByDate(tmp);
        int hourPos = ((TimeHourAdapter)timeHourView.getAdapter()).getPosByHour(hour);
        int minPos = ((TimeMinAdapter)timeMinView.getAdapter()).getPosByMin(min);
        setAdapterPositionAndScroll(dateView, dayPos);
        setAdapterPositionAndScroll(timeHourView, hourPos);
        setAdapterPositionAndScroll(timeMinView, minPos);
        // Limits are only loosened here. A later day unlocks hours and minutes, and on the minimal
        // day an hour above minHour unlocks minutes; otherwise the earlier limits stay. Example:
        // with minHour 14, choosing hour 16 on the minimal day keeps hours locked but frees every
        // minute.
        if(minDayPos < dayPos){
            setAllowedHourPositions(true);
            setAllowedMinPositions(true);
        }else{
            if(minHour < hour)
                setAllowedMinPositions(true);
        }

        // The listener is called once, after all three selections have been applied.
        notifyDateChanged();
    }

    public Calendar getSelectedTime() {
        // The copy starts from the noon anchor and moves by whole days, then its hour and minute
        // are overwritten. Seconds and milliseconds carry over from the anchor calendar.
        Calendar selectedDate = ((DateAdapter)dateView.getAdapter()).getSelectedDate();
        selectedDate.set(Calendar.HOUR_OF_DAY, ((TimeHourAdapter)timeHourView.getAdapter()).getSelectedHour());
        selectedDate.set(Calendar.MINUTE, ((TimeMinAdapter)timeMinView.getAdapter()).getSelectedMin());
        return selectedDate;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this control adds the layout's grids and header cells as children, so the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.datetime_ctrl_layout, this);

        // Field initializers have already run at this point, so this replaces the default regular
        // text color.
        COLOR_REGULAR_TEXT = Settings.getThemeBgrColor(context);

        dateView = findViewById(R.id.date_control);
        dateView.setAdapter(new DateAdapter(context));
        initGridView(dateView);
        // Clicking a later day frees hours and minutes. Clicking the minimal day, or an earlier
        // day that is snapped back to it, locks both. Locking also moves the hour and minute
        // selection to their minimum, so a later time already chosen on that day is reset to the
        // minimum.
        dateView.setOnItemClickListener((AdapterView<?> parent, View clickedView, int position, long id) -> {
            //Day position can't/shouldn't be less than minimal day
            if(minDayPos < position) {
                setAllowedHourPositions(true);
                setAllowedMinPositions(true);
            }else{
                if(minDayPos > position){
                    setAdapterPositionAndScroll(dateView, minDayPos);
                    refreshAdapter(dateView);
                    position = minDayPos;
                }
                setAllowedHourPositions(false);
                setAllowedMinPositions(false);
            }
            //Set position as the selected position in the DateAdapter
            ((DateAdapter)dateView.getAdapter()).setSelected(position);
            //And refresh the view
            refreshAdapter(dateView);
            notifyDateChanged();
        });

        timeHourView = findViewById(R.id.time_hour_control);
        timeHourView.setAdapter(new TimeHourAdapter(context));
        initGridView(timeHourView);
        timeHourView.setOnItemClickListener((AdapterView<?> parent, View clickedView, int position, long id) -> {

            // An hour is accepted on any later day, or on the minimal day when it is not disabled.
            // Otherwise the selection is kept, and the minutes are locked to their limit only when
            // the kept hour is the minimal one.
            if((((DateAdapter)dateView.getAdapter()).getSelectedPos() != minDayPos)
              || !((TimeHourAdapter)timeHourView.getAdapter()).isDisabledPos(position)) {
                // Unlocking first clears any lock left by the previous hour. The lock is set again
                // below only for the minimal hour on the minimal day.
                setAllowedMinPositions(true);
                ((TimeHourAdapter)timeHourView.getAdapter()).setSelected(position);
                refreshAdapter(timeHourView);
                int selectedHour = ((TimeHourAdapter)timeHourView.getAdapter()).getSelectedHour();
                //If we are on the minimal day and at the minimal hour, restrict the minutes
                if(((DateAdapter)dateView.getAdapter()).getSelectedPos() == minDayPos
                    && selectedHour == minHour) {
                    setAllowedMinPositions(false);
                }
            }else if(((TimeHourAdapter)timeHourView.getAdapter()).getSelectedHour() == minHour){
                setAllowedMinPositions(false);
            }

            // The listener is told even when the click was refused, and it receives the unchanged
            // selection.
            notifyDateChanged();
        });
        timeMinView = findViewById(R.id.time_min_control);
        timeMinView.setAdapter(new TimeMinAdapter(context));
        initGridView(timeMinView);
        timeMinView.setOnItemClickListener((AdapterView<?> parent, View clickedView, int position, long id) -> {
            //If we are in 'days' of current date and isDisabledPos() in minute
            if((((DateAdapter)dateView.getAdapter()).getSelectedPos() == minDayPos)
                    && ((TimeMinAdapter)timeMinView.getAdapter()).isDisabledPos(position))
                return;
            ((TimeMinAdapter)timeMinView.getAdapter()).setSelected(position);
            refreshAdapter(timeMinView);
            notifyDateChanged();
        });

        // The usable size is the shorter screen side minus a margin, because reLayout fits nine
        // cells across it.
        if(Settings.SCREEN_X > Settings.SCREEN_Y)
            reLayout(Settings.SCREEN_Y-30);
        else
            reLayout(Settings.SCREEN_X-10);

        // This runs last because it needs all three adapters and uses the week layout chosen by
        // getFirstDayOfWeek.
        setInitialPositions();
    }

    private void initGridView(GridView grid) {
        // The highlight the user sees is drawn by the adapters from m_selected, which is set by
        // setAdapterPositionAndScroll or the click handlers.
        grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        grid.setHorizontalSpacing(GRID_SPACING);
        grid.setVerticalSpacing(GRID_SPACING);
        grid.setVerticalScrollBarEnabled(false);
    }

    /**
     * Locking sets the limit to minHour and jumps the selection to minHourPos. Unlocking sets the
     * limit to 0, which disables no cell, and leaves the selection where it is.
     */
    private void setAllowedHourPositions(boolean allowed){
        if(allowed){
            ((TimeHourAdapter)timeHourView.getAdapter()).disablePosLess(0);
        }else{
            ((TimeHourAdapter)timeHourView.getAdapter()).disablePosLess(minHour);
            setAdapterPositionAndScroll(timeHourView, minHourPos);
        }
        refreshAdapter(timeHourView);
    }
    /**
     * This works like setAllowedHourPositions, but for minutes. The limit is compared with each
     * cell's minute value, so minMin 37 disables 00 to 30 and leaves 40 and 50 enabled.
     */
    private void setAllowedMinPositions(boolean allowed){
        if(allowed){
            ((TimeMinAdapter)timeMinView.getAdapter()).disablePosLess(0);
        }else{
            ((TimeMinAdapter)timeMinView.getAdapter()).disablePosLess(minMin);
            setAdapterPositionAndScroll(timeMinView, minMinPos);
        }
        refreshAdapter(timeMinView);
    }

    /**
     * This functions calculates initial time (now plus OFFSET_MS)
     */
    private void setInitialPositions() {
        Calendar minTime = Calendar.getInstance();
        minTime.setTimeZone(TimeZone.getDefault());
        // Example: at 23:50 the minimum becomes 00:05, so the next day, not the current one,
        // becomes both the anchor and the minimal day.
        minTime.setTimeInMillis(minTime.getTimeInMillis() + OFFSET_MS);
        int minHour = minTime.get(Calendar.HOUR_OF_DAY);
        int minMin = minTime.get(Calendar.MINUTE);

        // Hour and minute are read first, and then the calendar is moved to noon of the same day
        // to serve as the anchor for all day arithmetic.
        minTime.set(Calendar.HOUR_OF_DAY, 12);
        minTime.set(Calendar.MINUTE, 0);
        ((DateAdapter) dateView.getAdapter()).setToday(minTime);
        ((TimeHourAdapter) timeHourView.getAdapter()).disablePosLess(minHour);
        ((TimeMinAdapter) timeMinView.getAdapter()).disablePosLess(minMin);

        // The locals shadow these fields, so their values are copied into the fields here.
        this.minHour = minHour;
        this.minMin = minMin;

        // The anchor itself is passed in, so the difference is zero and minDayPos equals
        // todayIndex.
        minDayPos = ((DateAdapter)dateView.getAdapter()).getPosByDate(minTime);
        minHourPos = ((TimeHourAdapter) timeHourView.getAdapter()).getPosByHour(minHour);
        minMinPos = ((TimeMinAdapter) timeMinView.getAdapter()).getPosByMin(minMin);

        setAdapterPositionAndScroll(dateView, minDayPos);
        setAdapterPositionAndScroll(timeHourView, minHourPos);
        setAdapterPositionAndScroll(timeMinView, minMinPos);
    }
    /**
     * Sets position, custom selected position and scrolls the calendar
     * @param gridView adapter
     * @param position to be shown in adapter
     */
    private void setAdapterPositionAndScroll(GridView gridView, int position) {
        // setSelection jumps the grid and setSelected moves the adapter's highlight. The smooth
        // scroll then brings the cell into view, and the refresh redraws the cells with the new
        // highlight.
        gridView.setSelection(position);
        ((HwrBaseAdapter)gridView.getAdapter()).setSelected(position);
        gridView.setSmoothScrollbarEnabled(true);
        gridView.smoothScrollToPosition(position);
        refreshAdapter(gridView);
    }

    /**
     * Refresh data for given grid adapter
     * @param gridView adapter
     */
    private void refreshAdapter(GridView gridView) {
        ((HwrBaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
        ((HwrBaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
    }

    /**
     * All adapters share these cell colors. Disabled and regular cells have the same background,
     * so past days differ only in text color unless a month background overrides it.
     */
    private final int COLOR_SELECTED_TEXT = Color.parseColor("#FFFFFFFF");
    private final int COLOR_SELECTED_BGR = Color.parseColor("#FFFF6600");
    private int COLOR_REGULAR_TEXT = Color.parseColor("#FF000000");
    private final int COLOR_REGULAR_BGR = Color.parseColor("#FFAAAAAA");
    private final int COLOR_DISABLED_TEXT = Color.parseColor("#FF999999");
    private final int COLOR_DISABLED_BGR = COLOR_REGULAR_BGR;
    private final int COLOR_THIS_MONTH_BGR = Color.parseColor("#FFFFFFFF");
    private final int COLOR_NEXT_MONTH_BGR = Color.parseColor("#FFCCCCCC");

    /**
     * This is the shared base for the three grids. Each grid reports ELEMENTS_COUNT cells, and
     * each cell is a centered TextView whose text comes from getTextByPos. A subclass returns true
     * from drawItem to take over coloring; otherwise only the selected cell is highlighted.
     */
    public abstract class HwrBaseAdapter extends BaseAdapter {
        protected Context mContext;
        protected int m_selected = 0;
        public HwrBaseAdapter(Context context) {
            mContext = context;
        }
        @Override
        public Object getItem(int position) {
            // Cells hold no data objects, so getItem and getItemId return fixed values and every
            // value is worked out from the position.
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A recycled cell keeps its size and gravity, so only its text and colors are set
            // again.
            if (convertView == null) {
                view = new TextView(mContext);
                view.setGravity(Gravity.CENTER);
                view.setLayoutParams(new GridView.LayoutParams(
                        GridView.LayoutParams.MATCH_PARENT, m_cellSize));
            } else {
                view = (TextView) convertView;
            }
            view.setText(getTextByPos(position));
            // If drawItem returns false, coloring falls back to the default selected and regular
            // pair below.
            if(!drawItem(view, position)) {
                if(position == m_selected) {
                    view.setTextColor(COLOR_SELECTED_TEXT);
                    view.setBackgroundColor(COLOR_SELECTED_BGR);
                }else {
                    view.setTextColor(COLOR_REGULAR_TEXT);
                    view.setBackgroundColor(COLOR_REGULAR_BGR);
                }
            }
            return view;
        }
        public void setSelected(int selected){m_selected = selected;}
        protected abstract String getTextByPos(int pos);
        protected boolean drawItem(TextView view, int pos){return false;}
        @Override
        public int getCount() {
            return ELEMENTS_COUNT;
        }
    }

    // Number of cells in each grid; the lists start near the middle so they can scroll both ways
    private final int ELEMENTS_COUNT = 10000;
    public class DateAdapter extends HwrBaseAdapter {
        private Calendar todayCalendar;
        private int todayIndex;
        private int disabledIndex = 0;
        public DateAdapter(Context context) {
            super(context);
        }
        public void setToday(Calendar today){
            int firstDayOffset = getFirstDayOfWeek()-1;
            // 4998 is 714 * 7, so it starts a row of the seven-wide grid, and the anchor day then
            // goes in its weekday's column counted from the first day of the week. Example: a week
            // starting on Monday (offset 1) and a Wednesday anchor (DAY_OF_WEEK 4) give 4998 + 3 -
            // 1 = 5000, the third column.
            todayIndex = 4998 + today.get(Calendar.DAY_OF_WEEK)-1 - firstDayOffset;
            // Every position before the anchor day is drawn as disabled.
            disabledIndex = todayIndex-1;
            todayCalendar = today;
        }
        public int getSelectedPos() {return m_selected;}
        public Calendar getSelectedDate() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(todayCalendar.getTime());
            // Positions map to days linearly: todayIndex + 3 is three days after the anchor, and
            // todayIndex - 1 is the day before.
            cal.add(Calendar.DATE, m_selected - todayIndex);
            return cal;
        }
        public int getPosByDate(Calendar date){
            //1000 * 60 * 60 * 24; rounded, so a clock change or anchors some seconds apart keep the day
            int days = (int)Math.round((date.getTime().getTime() - todayCalendar.getTime().getTime()) / 86400000.0);
            // Example: two days after the anchor the difference is about 172800000 ms, which gives
            // 2 and so todayIndex + 2. Across a one-hour clock change it is 47 or 49 hours, which
            // still rounds to 2.
            int pos = todayIndex + days;
            if(pos < 0)
                return 0;
            return pos;
        }
        @Override
        protected String getTextByPos(int pos) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(todayCalendar.getTime());
            cal.add(Calendar.DATE, pos - todayIndex);

            String dayStr = Integer.toString(cal.get(Calendar.DATE));
            // The day is zero-padded and then cut to its last two characters: 7 gives 07, and 23
            // gives 023 and then 23.
            dayStr = "0"+dayStr;
            return dayStr.substring(dayStr.length()-2);
        }
        @Override
        protected boolean drawItem(TextView view, int pos){
            if(pos == m_selected) {
                view.setTextColor(COLOR_SELECTED_TEXT);
                view.setBackgroundColor(COLOR_SELECTED_BGR);
            }else {
                // The month backgrounds below override this background: the anchor's month is
                // white and the following month light grey. Only days in other months keep the
                // shared grey.
                if(pos <= disabledIndex){
                    view.setTextColor(COLOR_DISABLED_TEXT);
                    view.setBackgroundColor(COLOR_DISABLED_BGR);
                }else {
                    view.setTextColor(COLOR_REGULAR_TEXT);
                    view.setBackgroundColor(COLOR_REGULAR_BGR);
                }
                int monthDiff = getPosMonthDiff(pos);
                if(monthDiff == 0)
                    view.setBackgroundColor(COLOR_THIS_MONTH_BGR);
                else if(monthDiff == 1)
                    view.setBackgroundColor(COLOR_NEXT_MONTH_BGR);

            }
            // The anchor day is shown in a larger font whether or not it is selected. The size is
            // reset on every bind because cells are recycled.
            if(pos == todayIndex){
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            }else{
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            return true;
        }
        private int getPosMonthDiff(int pos){
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(todayCalendar.getTime());
            tmp.add(Calendar.DATE, pos - todayIndex);
            // This counts calendar months between the anchor and the cell's day, including across
            // a year: December to January gives 1 * 12 + 0 - 11 = 1.
            return (tmp.get(Calendar.YEAR) - todayCalendar.get(Calendar.YEAR)) * 12
                    + tmp.get(Calendar.MONTH) - todayCalendar.get(Calendar.MONTH);
        }

    }

    // Hour 0 is placed at position 4992 (a multiple of 24)
    public class TimeHourAdapter extends HwrBaseAdapter {
        private int disabledHours = 0;
        public TimeHourAdapter(Context context) {
            super(context);
        }
        /**
         * Hours below the given value are disabled in every 24-cell cycle, and 0 disables none.
         */
        public void disablePosLess(int disabledHours){this.disabledHours = disabledHours;}
        /**
         * This works because hour positions are laid out so that pos % 24 is the hour.
         */
        public int getSelectedHour() {return m_selected % 24;}
        @Override
        protected boolean drawItem(TextView view, int pos){
            if(pos == m_selected) {
                view.setTextColor(COLOR_SELECTED_TEXT);
                view.setBackgroundColor(COLOR_SELECTED_BGR);
            }else if(isDisabledPos(pos)){
                view.setTextColor(COLOR_DISABLED_TEXT);
                view.setBackgroundColor(COLOR_DISABLED_BGR);
            }else {
                view.setTextColor(COLOR_REGULAR_TEXT);
                // Enabled hour cells reuse the white this-month background.
                view.setBackgroundColor(COLOR_THIS_MONTH_BGR);
            }
            return true;
        }
        public boolean isDisabledPos(int pos){
            return pos%24 < disabledHours;
        }
        @Override
        protected String getTextByPos(int pos) {
            String timeStr;
            int time = pos % 24;

            if (DateFormat.is24HourFormat(context)) {
                timeStr = Integer.toString(time);
                timeStr = "0"+timeStr;
                timeStr = timeStr.substring(timeStr.length()-2);
            } else {
                // In 12-hour form, 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM.
                int hour12 = time % 12;
                hour12 = (hour12 == 0) ? 12 : hour12;
                timeStr = ""+hour12+" " + (time>=12?"PM":"AM");
            }
            return timeStr;
        }
        public int getPosByHour(int hour){
            // Example: hour 9 gives 4992 + 9 = 5001, and 5001 % 24 = 9 reads back the same hour.
            return 6 * 8 * 104 + hour;
        }
    }

    // Minute 0 is placed at position 4998 (a multiple of 6), in 10 minute steps
    public class TimeMinAdapter extends HwrBaseAdapter {
        private int disabledMins = 0;
        public TimeMinAdapter(Context context) {
            super(context);
        }
        public int getPosByMin(int min){
            // Example: min 37 gives 4998 + 3 = 5001, and getSelectedMin reads 5001 % 6 = 3 back as
            // 30, so the units of the minute are dropped.
            return 6 * 833 + min/10;
        }
        public void disablePosLess(int disabledMins){this.disabledMins = disabledMins;}
        public int getSelectedMin() {return (m_selected % 6) * 10;}
        @Override
        protected boolean drawItem(TextView view, int pos){
            if(pos == m_selected) {
                view.setTextColor(COLOR_SELECTED_TEXT);
                view.setBackgroundColor(COLOR_SELECTED_BGR);
            }else if(isDisabledPos(pos)){
                view.setTextColor(COLOR_DISABLED_TEXT);
                view.setBackgroundColor(COLOR_DISABLED_BGR);
            }else {
                view.setTextColor(COLOR_REGULAR_TEXT);
                view.setBackgroundColor(COLOR_THIS_MONTH_BGR);
            }
            return true;
        }
        public boolean isDisabledPos(int pos){
            return ((pos%6)*10) < disabledMins;
        }
        @Override
        protected String getTextByPos(int pos) {
            String minStr = Integer.toString((pos%6)*10);
            // The value is padded with "00" and cut to its last two characters: 0 gives 00, and 50
            // gives 0050 and then 50.
            minStr = "00"+minStr;
            return minStr.substring(minStr.length()-2);
        }
    }

    public void reLayout(int containerSize) {
        // Nine cells fit across: seven for days plus one each for the hour and the minute.
        // Example: 720 gives 80-pixel cells, a 560 by 480 date grid and 80 by 480 time columns.
        m_cellSize = containerSize/9;

        LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(
                7*m_cellSize, 6*m_cellSize);
        dateView.setLayoutParams(rowLP);

        LinearLayout.LayoutParams headLP = new LinearLayout.LayoutParams(
                m_cellSize, m_cellSize);
        findViewById(R.id.head0).setLayoutParams(headLP);
        findViewById(R.id.head1).setLayoutParams(headLP);
        findViewById(R.id.head2).setLayoutParams(headLP);
        findViewById(R.id.head3).setLayoutParams(headLP);
        findViewById(R.id.head4).setLayoutParams(headLP);
        findViewById(R.id.head5).setLayoutParams(headLP);
        findViewById(R.id.head6).setLayoutParams(headLP);
        findViewById(R.id.head7).setLayoutParams(headLP);
        findViewById(R.id.head8).setLayoutParams(headLP);

        int firstDayOfWeek = getFirstDayOfWeek();
        // Nine header cells are sized, and two are hidden so that seven remain. Monday hides head0
        // and head1, Sunday hides head0 and head8, and any other value hides head7 and head8.
        // Nothing here makes a header visible again.
        if(firstDayOfWeek == Calendar.MONDAY){
            findViewById(R.id.head0).setVisibility(GONE);
            findViewById(R.id.head1).setVisibility(GONE);
        }else if(firstDayOfWeek == Calendar.SUNDAY){
            findViewById(R.id.head0).setVisibility(GONE);
            findViewById(R.id.head8).setVisibility(GONE);
        }else{
            findViewById(R.id.head7).setVisibility(GONE);
            findViewById(R.id.head8).setVisibility(GONE);
        }

        findViewById(R.id.head_hour).setLayoutParams(headLP);
        findViewById(R.id.head_min).setLayoutParams(headLP);
        LinearLayout.LayoutParams columnLP = new LinearLayout.LayoutParams(m_cellSize, 6*m_cellSize);
        // A 2-pixel left margin separates each time column from the view before it.
        columnLP.setMargins(2,0,0,0);
        timeHourView.setLayoutParams(columnLP);
        timeMinView.setLayoutParams(columnLP);
    }

    /**
     * Maps the week-start setting to a Calendar constant: "0" uses the default locale's first day,
     * "1" Saturday, "2" Sunday, and anything else Monday. setToday subtracts 1 from the result to
     * get its column offset.
     */
    private int getFirstDayOfWeek(){
        String startDay = Settings.getCalendarWeek();
        if(startDay.equals("0"))
            return Calendar.getInstance().getFirstDayOfWeek();
        if(startDay.equals("1"))
            return Calendar.SATURDAY;
        if(startDay.equals("2"))
            return Calendar.SUNDAY;

        return Calendar.MONDAY;
    }
}
