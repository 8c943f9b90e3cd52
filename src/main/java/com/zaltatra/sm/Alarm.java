/*
 * Schedules and fires note reminders through AlarmManager. When a broadcast arrives, onReceive
 * reloads the saved board and calls loadClosestAlarm, which cancels the pending alarm and arms the
 * next future one. It then posts the status-bar notification and refreshes the main activity if it
 * is in front. loadClosestAlarm scans the page previews for the earliest alarm time and passes the
 * remaining delay to setAlarm. cancelAlarm and setAlarm build the same PendingIntent, so this
 * receiver has at most one alarm pending at a time.
 */
package com.zaltatra.sm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Calendar;

public class Alarm  extends BroadcastReceiver
{
	private Context context;
	
	public Alarm() 
	{	
		Util.log("### ALARM new");		
	}
		
//------------------------------------------------------- 		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Util.log("### ALARM on receive");		
	
		// A context already set by an activity is kept; only when none exists does the receiver's
		// context become the one that later notification code reads.
		if(Settings.currentContext == null)
		{
			Settings.currentContext = context;
		}
		this.context = context;
	
		try
		{
			Settings.loadData();
			DataBoard dataBoard = Settings.data.loadBoard();
		    
			// Passing false skips the alarm that just fired, since its time is now past or within
			// 30 s, so the next later alarm is chosen instead of re-arming the same one.
			loadClosestAlarm(context, dataBoard, false);
		    
	        //show notification shortly after the alarm fired
		    Handler h = new Handler();		   
			// The notification is raised 1.5 seconds later on the receiver's thread; the instance
			// field context is set but this path reads Settings.currentContext instead.
			h.postDelayed(
					() -> showStatusBarNotification(), 1500);

			//refresh the UI if the main activity is in front
			if (Settings.currentContext instanceof HwrNotesActivity)
			{
				((HwrNotesActivity) Settings.currentContext).showUI();
				Util.log("### ALARM ...trigger showUI");
			}
	    }
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
	}
	   
//------------------------------------------------------- 	
	public void showStatusBarNotification()
	{
		Util.log("### ALARM ...showStatusBarNotification");
		
	    AlarmNotifier notifier = new AlarmNotifier();
	    notifier.clearSystemNotification();
	    notifier.raiseSystemNotification(
	    		"HWR Notes Reminder", "Handwriting Notes", "Reminder", Settings.currentContext);	    				
	}	

//-------------------------------------------------------
    //set alarm
    private void setAlarm(Context context, long millis2AlarmOn)
    {
    	Util.log("### ALARM set alarm");    	
    	
    	Context appContext = context.getApplicationContext();

    	Intent intent = new Intent(appContext, Alarm.class);
    	// Request code 0 and an Intent naming only this class must match the ones in cancelAlarm,
    	// or cancel would not find this alarm; FLAG_UPDATE_CURRENT reuses the one PendingIntent.
    	PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, 
    			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    	AlarmManager am =(AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
    	// setAlarmClock takes an absolute wall-clock time, so the relative delay is added back to
    	// now; pi also serves as the show intent the system offers for the alarm.
    	AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo( 
    			System.currentTimeMillis() + millis2AlarmOn, pi);
    	am.setAlarmClock(info, pi);
    }    
        
//------------------------------------------------------- 
	//cancel alarm.
	private void cancelAlarm(Context context)
	{		
		Util.log("### ALARM cancel alarm");
				
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);			
		am.cancel(sender);
	}
	
//------------------------------------------------------- 
	public void loadClosestAlarm(Context context, DataBoard board, boolean loadRecentAlarm)
	{
		Util.log("### ALARM on load closest alarm");
		
        //remove existing alarm
        cancelAlarm(context);
        
        //check if there are active alarms
        if (board == null || board.arrPagePreview == null || board.arrPagePreview.size() == 0)//nothing to set
        {        	
        	return;
        }
        
        //find closest alarm time (in future)
        long dt;        
        long currDt = Calendar.getInstance().getTimeInMillis();
                
        String alarm2set = "";
        long alarm = 0;
              
        for (DataBoard.PagePreview pagePreview : board.arrPagePreview)
	    {
	    	if (Util.getSafeString(pagePreview.alarmDT).equals("")) continue;	    		
    		
    		dt = Util.alarmString2Calendar(pagePreview.alarmDT).getTimeInMillis();
    		// Keeps the earliest candidate: once one is held, any equal or later time is skipped.
    		if (alarm > 0 && alarm <= dt) continue;
    		
    		//not load too recent alarms under certain conditions
    		if (!loadRecentAlarm && (currDt + 30000) >= dt) continue;    			
    			
    		alarm = dt;
    		alarm2set = pagePreview.alarmDT;
    	}

	    //set alarm manager
    	if (alarm > 0) 
    	{
    		Util.log("alarmDT: " + alarm2set);
    		
    		// Example: an alarm 15 minutes ahead gives 900000 ms, which is logged below as 15 by
    		// integer division. A past alarm, possible only with loadRecentAlarm, gives a negative
    		// delay and is armed 10 s from now instead.
    		long millis2AlarmOn = alarm - currDt;

    		setAlarm(context,	millis2AlarmOn > 0 ? millis2AlarmOn : 10000);	    			
	    			
    		Util.log("### ALARM SETUP: " + millis2AlarmOn/1000/60);
    		Util.log("### " + millis2AlarmOn);	    			
	    }
	    else
	    {
    		Util.log("### ALARM nothing to set");
	    }
	}
}//class
