/*
 * Hosts the board of note pages. On create it publishes itself as the shared context, loads and
 * migrates stored data, and arms the nearest alarm. For demo builds and unregistered paid builds,
 * it also wipes existing pages and starts a 15-minute shutdown timer. Every resume, configuration
 * change or page deletion rebuilds the whole view tree through showUI and loadViews, which add one
 * BoardPage per stored preview with this activity as its observer. BoardPage callbacks open a page
 * in DrawerActivity, delete it, or toggle the deletion hint; board data lives in the static
 * Settings.data and is saved on stop and after each delete.
 */
package com.zaltatra.sm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatra.iap.PaymentIapActivity;
import com.zaltatra.iap.PaymentIapUtils;

public class HwrNotesActivity extends Activity implements BoardPage.PageClickObserver {
    private RelativeLayout activityLayout;
    private FrameLayout boardLayout;
    private ImageView infoMsg;
    private View aboutMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so the rest of onCreate still runs after the upgrade
        // screen is requested.
        if(Settings.NOKIA_IAP_MODE_CONSUME_TST) {
            onUpgrade();
            finish();
        }

        // Must come before loadData, which reads the legacy board through Settings.currentContext.
        Settings.currentContext = this;
        Display display = getWindowManager().getDefaultDisplay();
        Settings.SCREEN_X = display.getWidth();
        Settings.SCREEN_Y = display.getHeight();
        // Replaces Settings.data with a freshly loaded DataManager and runs the one-time
        // migration; every later Settings.data call depends on this.
        Settings.loadData();
        new Alarm().loadClosestAlarm(this,Settings.data.loadBoard(),false);

        Settings.DENSITY = getResources().getDisplayMetrics().density;
        // Demo builds, and paid builds whose purchase is not registered, lose any existing pages
        // here and are closed when the timer runs out.
        if (Settings.DEMO_MODE || ( (Settings.NOKIA_IAP_MODE || Settings.GOOGLE_IAP_MODE) && !isReg() )) {
            if (Settings.data.getPagePreviewArray()!=null && Settings.data.getPagePreviewArray().size()>0) try { demoErase(); } catch (Exception e) {e.printStackTrace();}
            startDemoTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other activities overwrite the shared context, so it is reclaimed whenever this one
        // returns to the foreground.
        Settings.currentContext = this;
        showUI();
    }

    /**
     * Inflates a brand-new layout on each call, so nothing from a previous build is kept; showUI
     * relies on this to reflect deletions and theme changes.
     */
    private void loadViews() {
        activityLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.hwr_activity_layout, null);
        boardLayout = activityLayout.findViewById(R.id.board_container);
        infoMsg = boardLayout.findViewById(R.id.info_msg);
        infoMsg.setBackgroundColor(Settings.getThemeBgrColor(this));
        aboutMsg = boardLayout.findViewById(R.id.about_msg);
        activityLayout.setBackgroundResource(Settings.getBoardBgrImageResource());
        // Cleared before the pages are created, so each new BoardPage starts from a null bmpBgr.
        BoardPage.bmpBgr = null;
        if (Settings.data.getPagePreviewArray()!=null) {
            for (DataBoard.PagePreview previewPage : Settings.data.getPagePreviewArray()) {
                BoardPage page = new BoardPage(this,previewPage.id);
                // The tag is the boxed page id; onPageDelete finds the view again with
                // findViewWithTag, which compares by equals, so an int id matches.
                page.setTag(previewPage.id);
                boardLayout.addView(page);
                page.setObserver(this);
            }
        }
        setContentView(activityLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.log("### ON HWR PAUSE");
        new AlarmNotifier().clearSystemNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The board is persisted every time the activity stops, so changes made through
        // Settings.data are written out whenever the board leaves view.
        Settings.data.saveBoard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding also refreshes Settings.SCREEN_X and SCREEN_Y, which isPortrait compares.
        showUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_import: {
                onImportBackup();
                return true;
            }
            case R.id.menu_export: {
                onExportBackup();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onImportBackup() {
        Settings.data.importBoard(this);
    }

    private void onExportBackup() {
        Settings.data.exportBoard(this);
    }

    public void showUI() {
        // The shared screen size is refreshed before loadViews, so code reading it during the
        // rebuild sees the current orientation.
        Display display = getWindowManager().getDefaultDisplay();
        Settings.SCREEN_X = display.getWidth();
        Settings.SCREEN_Y = display.getHeight();
        loadViews();
    }

    @Override
    public void onPageOpen(int pageId) {
        // The page id travels to DrawerActivity as the "id" extra.
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.putExtra("id", pageId);
        startActivity(intent);
    }

    @Override
    public void onPageDelete(int pageId) {
        Util.hideViewAnimated(boardLayout.findViewWithTag(pageId));
        Settings.data.deletePage(pageId);
        Settings.data.saveBoard();
        Handler handler = new Handler();
        // The rebuild is delayed 200 ms so the hide animation can play before loadViews replaces
        // every view.
        handler.postDelayed(this::showUI,200);
    }

    @Override
    public void onHighlightDeletionOn() {
        // infoMsg is null until the first loadViews, hence the check.
        if (infoMsg!=null) {
            infoMsg.setImageResource(R.drawable.delete_sign);
            Util.showViewAnimated(infoMsg);
        }
    }

    @Override
    public void onHighlightDeletionOff() {
        if (infoMsg!=null)
        Util.hideViewAnimated(infoMsg);
    }

    public void onInfoMsgClick(View v) {
        Util.hideViewAnimated(infoMsg);
    }

    public void onAboutMsgClick(View v) {
        Util.hideViewAnimated(aboutMsg);
    }

    public void onClickDelete(View v) {
        // Acts as a toggle: a hidden hint gets the delete_info image and is shown through
        // showViewAnimatedToasty with 1500, and a visible one is hidden.
        if (infoMsg.getVisibility()==View.GONE) {
            infoMsg.setImageResource(R.drawable.delete_info);
            Util.showViewAnimatedToasty(infoMsg,1500);
        }
        else Util.hideViewAnimated(infoMsg);
    }

    public void onClickNew(View v) {
        try {
            Intent intent = new Intent(this, DrawerActivity.class);
            // The page record is created first so its id exists before DrawerActivity opens it;
            // any failure is rethrown as a RuntimeException that nothing here catches.
            int pageId = Settings.data.createPage();
            // The constructed BoardPage is neither kept nor attached to the layout; only its
            // construction runs.
            new BoardPage(this,pageId);
            intent.putExtra("id", pageId);
            startActivity(intent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public void onClickSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }


    public void onClickAbout(View v) {
        // Toggles the about panel; when hidden it is shown through showViewAnimatedToasty with
        // 3000.
        if (aboutMsg.getVisibility()==View.GONE) {
            if (Settings.DEMO_MODE) infoMsg.setImageResource(R.drawable.about_demo);
            Util.showViewAnimatedToasty(aboutMsg,3000);
        }
        else Util.hideViewAnimated(aboutMsg);
    }

    //DEMO

    private void startDemoTimer() {
        Util.log(String.format("### START DEMO 15 min"));
        // Runs for 1000*60*15 = 900000 ms with a tick every 60000 ms, so onTick logs the whole
        // minutes left and onFinish fires after 15 minutes.
        new CountDownTimer(1000*60*15, 1000*60) {

            public void onTick(long millisUntilFinished) {
                Util.log(String.format("### tick: %d", millisUntilFinished / 1000 / 60));
            }

            public void onFinish() {
                // Registration is checked again at expiry, so a purchase completed during the 15
                // minutes keeps the app open.
                if (!isReg()) {
                    Util.log("### FINISH");
                    // An open DrawerActivity, found through the shared Settings.currentContext, is
                    // closed as well.
                    if (Settings.currentContext instanceof DrawerActivity) ((DrawerActivity)Settings.currentContext).finish();
                    HwrNotesActivity.this.finish();
                }
                else Util.log("### no FINISH");
            }
        }.start();
    }

    private void demoErase() {
        // All pages are deleted before the dialog appears, whichever button is pressed afterwards.
        Settings.data.deleteAllPages();
        final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.demo_warning_dlg_layout);
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText("Notes cannot be saved in DEMO version. Sorry for inconvenience.\nClick Upgrade button in order to upgrade to the Full Version.");
        Button btn = (Button) dialog.findViewById(R.id.dialogButtonOK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});

        btn = (Button) dialog.findViewById(R.id.dialogButtonUpgr);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade starts the purchase flow first and then closes the dialog.
                onUpgrade();
                dialog.dismiss();
            }});
        dialog.show();
    }

    private void onUpgrade() {
        // IAP builds open PaymentIapActivity; other builds open the app's store page through a
        // market URI.
        if (Settings.NOKIA_IAP_MODE || Settings.GOOGLE_IAP_MODE) {
            Intent intent = new Intent(this, PaymentIapActivity.class);
            startActivity(intent);
        }
        else
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.zaltatra.sm")));
    }

    private boolean isReg() {
        // Registration state comes only from PaymentIapUtils.getReg; both onCreate and the demo
        // timer rely on it.
        return PaymentIapUtils.getReg(this);
    }
}
