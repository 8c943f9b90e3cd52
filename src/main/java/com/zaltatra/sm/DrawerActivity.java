/*
 * Hosts one drawing page, picked by the "id" extra of the launching intent, and rebuilds its whole
 * layout around a new DrawerView on every resume and configuration change. The view reports state
 * changes back through guiChanged, which refreshes the erase, undo and redo icons, and the toolbar
 * click handlers forward to the view or start other activities. Leaving the page by pause, back
 * key or configuration change goes through savePageIfNeed. That method deletes a page that has no
 * lines, or writes a modified one together with its preview and the board. An alarm whose time has
 * passed is cleared each time the page loads.
 */
package com.zaltatra.sm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Calendar;

public class DrawerActivity extends Activity implements DrawerView.OnGuiChangedListener {
    /**
     * May be replaced in loadPage by a newly created page's id, so later save, delete and alarm
     * calls act on that page.
     */
    private int pageId;

    private DrawerView drawerView;
    /**
     * Set by the back key so the onPause that follows finish() does not run a second save.
     */
    private boolean isSaved;
    //UI
    private ImageView eraseBtn;
    private View eraserWarning;
    private View toolBar, toolBarEx;
    private ImageView undoBtn, redoBtn;
    private ImageView alarmBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSaved = false;
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the "id" key is absent.
        pageId = extras.getInt("id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Settings.currentContext = this;
        // No content view is set in onCreate; showUI builds it here, so each resume starts a fresh
        // DrawerView with an empty redo list and isModified false.
        showUI();
    }

    private void loadPage(){
        RelativeLayout mainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.drawer_activity_layout, null);
        DataPage pageData = Settings.data.getPage(pageId);
        if (pageData == null){
            // No page exists for this id, so a new one is created and pageId now points to it.
            pageId = Settings.data.createPage();
            pageData = Settings.data.getPage(pageId);
        }
        drawerView = new DrawerView(this,pageData, this);
        eraseBtn = mainLayout.findViewById(R.id.erase_btn);
        eraserWarning =mainLayout.findViewById(R.id.eraser_warning);
        toolBar =mainLayout.findViewById(R.id.tool_bar);
        toolBarEx =mainLayout.findViewById(R.id.tool_bar_ex);
        undoBtn = mainLayout.findViewById(R.id.undo_btn);
        redoBtn = mainLayout.findViewById(R.id.redo_btn);
        alarmBtn = mainLayout.findViewById(R.id.alarm_btn);
        // Runs before the icon choice below, so an alarm that has already passed is shown as
        // disabled.
        resetAlarmIfOld(pageData);
        alarmBtn.setImageResource(Util.getSafeString(pageData.alarmDT).equals("")?R.drawable.icon_alarm_disabled_selector:R.drawable.icon_alarm_enabled_selector);
        FrameLayout drawerContainer = mainLayout.findViewById(R.id.drawer_container);
        drawerContainer.addView(drawerView);
        setContentView(mainLayout);
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (! isSaved){
            savePageIfNeed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saves first because showUI creates a new DrawerView whose isModified starts false, so
        // later saves would skip edits made before the change.
        savePageIfNeed();
        showUI();
    }

    private void showUI(){
        Display display = getWindowManager().getDefaultDisplay();
        // Must run before loadPage: the new DrawerView sizes its offscreen bitmap and its
        // background target rectangle from these values.
        Settings.SCREEN_X = display.getWidth();
        Settings.SCREEN_Y = display.getHeight();
        loadPage();
        // drawerView only exists after loadPage, and the view needs this call before its first
        // onDraw, which uses the background it loads.
        drawerView.setPortraitOffset(Settings.isPortrait());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The menu key toggles between the full toolbar and the extended bar, showing one and
        // hiding the other; returning false keeps the options menu from appearing.
        if (toolBar.getVisibility() == View.GONE){
            toolBarEx.setVisibility(View.VISIBLE);
            Util.showViewAnimated(toolBar);
        }else{
            toolBarEx.setVisibility(View.GONE);
            Util.hideViewAnimated(toolBar);
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Flag is set before finishing so onPause skips saving again.
            isSaved = true;
            super.onKeyDown(keyCode, event);
            savePageIfNeed();
            finish();
            return true;
        }
        // Other keys are reported as unhandled and never reach super.
        return false;
    }

    //===============================================================
    //Tool bar actions
    //===============================================================
    public void onClickPen(View v) {
        Intent setIntent = new Intent(DrawerActivity.this,ColorPickerActivity.class);
        startActivity(setIntent);
    }

    public void onClickErase(View v) {
        drawerView.setEraseMode(!drawerView.isEraseMode());
    }

    public void onClickUndo(View v) {
        drawerView.onUndo();
    }

    public void onClickRedo(View v) {
        drawerView.onRedo();
    }

    public void onClickAlarm(View v) {
        DataPage pageData = Settings.data.getPage(pageId);
        // An empty page would be deleted by savePageIfNeed when this activity pauses to open the
        // alarm screen. Adding a one-point line makes the page non-empty, and marking the view
        // modified makes the save path write it instead.
        if ((pageData!=null)&&(pageData.lines.size() == 0)){
            pageData.addLine(-1,1);
            pageData.addPoint(new Point(2000,2000));
            drawerView.isModified = true;
        }
        Intent setIntent = new Intent(DrawerActivity.this,AlarmSetupActivity.class);
        setIntent.putExtra("id", pageId);
        startActivity(setIntent);
    }

    //Update UI according to new state return by guiChanged() event
    @Override
    public void guiChanged() {
        // The button shows the mode a tap would switch to: a pencil while erasing, an eraser while
        // drawing.
        eraseBtn.setImageResource(drawerView.isEraseMode()? R.drawable.icon_pencil_selector : R.drawable.icon_eraser_selector);
        eraserWarning.setVisibility(drawerView.isEraseMode()? View.VISIBLE : View.GONE);
        undoBtn.setImageResource(drawerView.isShowUndo()?R.drawable.icon_undo_selector : R.drawable.icon_undo_grey);
        redoBtn.setImageResource(drawerView.isShowRedo()?R.drawable.icon_redo_selector : R.drawable.icon_redo_grey);
    }

    //===============================================================
    //Data
    //===============================================================

    //Delete page data
    private void deletePage(){
        Settings.data.deletePage(pageId);
    }

    //Delete an empty page, or save a modified one
    private void savePageIfNeed() {
        DataPage pageData = Settings.data.getPage(pageId);
        if (pageData!=null){
            // A page with no lines is deleted even if unmodified, so undoing or erasing every line
            // removes the page.
            if (pageData.lines.size()==0){
                deletePage();
            }else if (drawerView.isModified){
                // The preview is generated before the board and page are written; only modified
                // pages get here.
                Util.generatePreviewBmp(pageId);
                Settings.isDataModified = true;
                Settings.data.saveBoard();
                Settings.data.savePage(pageId);
            }
        }
    }

    //Delete page implementation
    public void onClickDelete(View v) {
        // The dialog's root and both buttons are tinted with the theme background color; OK
        // deletes the page and closes the activity, and Cancel only dismisses.
        final Dialog dialog = new Dialog(DrawerActivity.this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.delete_page_dlg_layout);
        dialog.findViewById(R.id.root_layout).setBackgroundColor(Settings.getThemeBgrColor(this));
        Button dialogButtonOK = dialog.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setTextColor(Settings.getThemeBgrColor(this));
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePage();
                dialog.dismiss();
                finish();
            }
        });

        Button dialogButtonCancel = dialog.findViewById(R.id.dialogButtonCancel);
        dialogButtonCancel.setTextColor(Settings.getThemeBgrColor(this));
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears an alarm whose time is now or earlier and writes the page. The board is written only
     * when a preview entry exists to receive the cleared value; an empty alarm string returns at
     * once.
     */
    private void resetAlarmIfOld(DataPage pageData) {
        if (Util.getSafeString(pageData.alarmDT).equals("")){
            return;
        }
        Calendar c = Calendar.getInstance();
        //Reset alarm
        if (Util.alarmString2Calendar(pageData.alarmDT).getTimeInMillis() <= c.getTimeInMillis()){
            pageData.alarmDT = "";
            //update preview
            DataBoard.PagePreview pp = Settings.data.getPagePreview(pageId);
            if (pp != null){
                pp.alarmDT = pageData.alarmDT;
                Settings.isDataModified = true;
                Settings.data.saveBoard();
            }
            Settings.data.savePage(pageId);
        }
    }

}
