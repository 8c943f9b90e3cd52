/*
 * Re-arms the next reminder after the device boots by reloading the saved data and calling
 * Alarm.loadClosestAlarm.
 */
package com.zaltatra.sm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart  extends BroadcastReceiver 
{
       Alarm alarm = new Alarm();

       @Override
       public void onReceive(Context context, Intent intent) 
       {        
    	   Util.log("### AutoStart onReceive");
    	   
    	   if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
    	   {    		    		      
    		   Settings.currentContext = context;
    		   
    		   Settings.loadData();
    		   DataBoard dataBoard = Settings.data.loadBoard();
    		    
		       // Passing true admits alarms that passed while the device was off; these are armed
		       // 10 s from now.
		       alarm.loadClosestAlarm(context, dataBoard, true);
    	   }        
       }	
}
