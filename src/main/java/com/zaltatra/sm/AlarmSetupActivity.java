/*
 * Screen for choosing or clearing the reminder time of one page, identified by the "id" extra.
 * onCreate preselects the stored alarm, or a default offset from now, in DateTimeCtrl, which
 * reports changes back through onTimeChanged. On OK, the demo and purchase state is checked, then
 * setAlarm writes the chosen time into both the page and its board preview and saves both.
 * onDisableAlarm clears the time the same way, and both of these handlers end in finish().
 * onResume sizes the picker to the screen and, on Android 13 and later, asks for notification
 * permission, closing the screen if it is refused.
 */
package com.zaltatra.sm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zaltatra.iap.PaymentIapActivity;
import com.zaltatra.iap.PaymentIapUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmSetupActivity extends Activity implements DateTimeCtrl.TimeChangedListener 
{    
	private int pageId;
    private DateTimeCtrl dtCtrl;
    
//----------------------------------------------    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.time_picker_layout);
		
		//find page by id		
		pageId = this.getIntent().getExtras().getInt("id");
		DataPage dataPage = Settings.data.getPage(pageId);
		if (dataPage == null)
		{			
			finish();
		}
				
	    dtCtrl = findViewById(R.id.datetime_picker);
	    dtCtrl.registerListener(this);
	    
	    //default time: current + 15 minutes
	    Calendar calendar = Calendar.getInstance();
	    // The default selection is now plus DateTimeCtrl.OFFSET_MS.
	    calendar.setTimeInMillis(calendar.getTimeInMillis() + DateTimeCtrl.OFFSET_MS);
	    
	    int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);	    	    
	    
		// A failure here, such as an alarm string that cannot be parsed, is printed and leaves the
		// picker without a selection from this code.
		try 
		{
			String str = Util.getSafeString(dataPage.alarmDT);
			if (str.equals(""))
		    {
				dtCtrl.selectTime(year, month, day, hour, min);
		    }
			else
			{
				Calendar alarmCalendar = Util.alarmString2Calendar(dataPage.alarmDT);
				
			    // calendar minus OFFSET_MS is about now, so this tests whether the stored alarm
			    // has passed: a passed alarm shows the default time, and a future one shows
			    // itself.
			    if (alarmCalendar.getTimeInMillis() < calendar.getTimeInMillis() - DateTimeCtrl.OFFSET_MS)//alarm already in the past
			    {
				    dtCtrl.selectTime(year, month, day, hour, min);
			    }
			    else
			    {
				    dtCtrl.selectTime(alarmCalendar.get(Calendar.YEAR),	alarmCalendar.get(Calendar.MONTH),
				    		alarmCalendar.get(Calendar.DAY_OF_MONTH),	alarmCalendar.get(Calendar.HOUR_OF_DAY),
				    		alarmCalendar.get(Calendar.MINUTE));
			    }		    	    
			}
		} 
		catch (Exception e) 
		{				
			e.printStackTrace();
		}
        
		// The layout background and the text of both buttons take the theme background colour.
		findViewById(R.id.layout_root).setBackgroundColor(Settings.getThemeBgrColor(this));

        final Button btnOk = findViewById(R.id.dialogButtonOK);
        btnOk.setTextColor(Settings.getThemeBgrColor(this));            

        final Button btnCancel = findViewById(R.id.dialogButtonCancel);
        btnCancel.setTextColor(Settings.getThemeBgrColor(this));
	}

//----------------------------------------------    
	@Override
	protected void onResume() 
	{		
		super.onResume();
		
		// Makes this activity the context that the notification and save code read through
		// Settings.
		Settings.currentContext = this;
		
		Display display = getWindowManager().getDefaultDisplay();	    
	    Settings.SCREEN_X = display.getWidth();
	    Settings.SCREEN_Y = display.getHeight();
	          
	    // The picker's side is the shorter screen dimension minus a margin: 1920x1080 in landscape
	    // gives 1050, and 1080x1920 in portrait gives 1070.
	    int len = ((Settings.SCREEN_X > Settings.SCREEN_Y) ? (Settings.SCREEN_Y - 30) :  Settings.SCREEN_X - 10);
	    dtCtrl.reLayout(len);
	    
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) 
        {
        	// The request is posted 1 s later; its request code 1 is not checked in
        	// onRequestPermissionsResult.
        	new Handler().postDelayed(() -> 
        	{
            	ActivityCompat.requestPermissions(AlarmSetupActivity.this, new String[]{ Manifest.permission.POST_NOTIFICATIONS },1);
            }
        	, 1000);      
        }		
	}

//----------------------------------------------    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{		
		// A refusal closes the screen without saving; an empty result array leaves it open.
		if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) //must be granted
		{				
			finish();
		}
	}
	
//----------------------------------------------                
    public void onSetAlarm(View target) 
    { 
		// Saving is allowed only outside demo mode and, when an in-app purchase mode is active,
		// only once PaymentIapUtils.getReg reports registration; otherwise the demo dialog is
		// shown.
		if (!Settings.DEMO_MODE && (!(Settings.NOKIA_IAP_MODE || Settings.GOOGLE_IAP_MODE) || PaymentIapUtils.getReg(this)))
	    {
	    	setAlarm();	    	
	    }
	    else
	    {
	    	showDemo();
	    }
    }
    
//----------------------------------------------    
    private void setAlarm()
    {
        try 
		{		        
	        //load datapage and set/reset alarm
			DataPage dataPage = Settings.data.getPage(pageId);
			// Pages without lines are left untouched, though the screen still closes.
			if (dataPage != null && dataPage.lines.size() > 0)
			{		
		        Calendar calendar = dtCtrl.getSelectedTime();

		        int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				
		        Calendar nowCal = Calendar.getInstance();				
				// A time before now clears the alarm instead of storing it.
				if (calendar.getTimeInMillis() >= nowCal.getTimeInMillis())
				{								
					// The time is stored as space-separated numbers with Calendar's zero-based
					// month and no padding, so March at 9:05 gives month 2, hour 9 and minute 5.
					// Alarm later reads this back through Util.alarmString2Calendar.
					dataPage.alarmDT = year + " " + month + " " + day	+ " " + hour + " " + min;						
				}
				else
				{
					dataPage.alarmDT = "";
				}
				
				//set preview record 
				DataBoard.PagePreview pagePreview = Settings.data.getPagePreview(pageId);
				// The board preview holds its own copy of alarmDT, which Alarm scans, so it is
				// kept in step and the board is saved with isDataModified set.
				if (pagePreview != null)
				{
					pagePreview.alarmDT = dataPage.alarmDT;
					Settings.isDataModified = true;
					Settings.data.saveBoard();
				}
				
        		Settings.data.savePage(pageId);
			}
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
	     
        // Closes the screen whether or not saving succeeded.
        finish();
    }
	
	//----------------------------------------------                    
	private void showDemo()
	{
		// Both buttons clear the page's alarm, which also finishes this activity; the upgrade
		// button then opens the purchase or store screen.
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
    	dialog.setContentView(R.layout.demo_warning_dlg_layout);
		    	    	
    	final TextView tv = dialog.findViewById(R.id.text);
    	String msg = "Alarm cannot be set in DEMO version. Sorry for inconvenience.\n"
    				+"Click to Upgrade or Search for \"sampledev\" in app store in order to find"
    				+" the Full Version.";
    	tv.setText(msg);

	    final Button okButton = (Button)dialog.findViewById(R.id.dialogButtonOK);
	    okButton.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	        {                   
	        	dialog.dismiss();    
	        	onDisableAlarm(null);
	        }
	    });

	    final Button okUpgr = (Button)dialog.findViewById(R.id.dialogButtonUpgr);
	    okUpgr.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	        {                  
	        	onDisableAlarm(null);
	        	onUpgrade();       	
	        }
	    });

	    dialog.show();            
	}	
	
	//------------------------------------------------------------
	private void onUpgrade()
	{
		// With in-app purchase enabled, buying happens in PaymentIapActivity; otherwise the store
		// listing opens through a market: URI.
		if (Settings.NOKIA_IAP_MODE || Settings.GOOGLE_IAP_MODE)
    	{
    		startActivity(new Intent(this, PaymentIapActivity.class));
    	}
    	else//FULL VERSION IS DOWNLOADED FROM ONE OF THE APP STORES
    	{        		            		            		
    		startActivity(new Intent(Intent.ACTION_VIEW, 
    				Uri.parse("market://details?id=com.sampledev." + "sm")));    		              		
    	}  		
	}
	
	//----------------------------------------------                        
    public void onDisableAlarm(View target)
    {
        try 
		{        
        	//load datapage and set/reset alarm
			DataPage dataPage = Settings.data.getPage(pageId);
			if (dataPage != null && dataPage.lines.size() > 0)
			{
				// Same steps as setAlarm with an empty time, so Alarm skips this page from now on.
				dataPage.alarmDT = "";
				
				//reset preview page
				DataBoard.PagePreview pagePreview = Settings.data.getPagePreview(pageId);
				if (pagePreview != null)
				{
					pagePreview.alarmDT = dataPage.alarmDT;
					Settings.isDataModified = true;
					Settings.data.saveBoard();
				}
				
				Settings.data.savePage(pageId);
			}
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
		
		finish();
    }    

	//-------------------------------------------------------
    @Override
	public void onTimeChanged(Calendar calendar) 
	{		
		TextView txtview = findViewById(R.id.datetime_display);
		
        String dateTimeFormat;
		// Follows the device's 12- or 24-hour setting; SimpleDateFormat uses the default locale
		// for month names.
		if (DateFormat.is24HourFormat(this)) 
		{
			dateTimeFormat = "dd MMM yyyy HH:mm";
		} 
		else 
		{
			dateTimeFormat = "dd MMM yyyy h:mm a";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
	    txtview.setText(sdf.format(calendar.getTime()));	    
	}    
}//CLASS
