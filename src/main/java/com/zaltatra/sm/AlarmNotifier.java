/*
 * Posts and removes the single reminder notification. raiseSystemNotification registers channel
 * "1" on Android 8 and later, builds a tap intent that opens HwrNotesActivity, and posts the
 * notification under NOTIFICATION_ID. clearSystemNotification cancels that same ID. Both methods
 * rely on Settings.currentContext being non-null.
 */
package com.zaltatra.sm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AlarmNotifier 
{	
	public static final int NOTIFICATION_ID = 1001;
	
	public void raiseSystemNotification(String tickerString, String title, String content, Context context)	
    {
    	Util.log("### start system notif");  	
    	
        NotificationCompat.Builder builder;
        
        // Channels exist only from Android 8. There, the channel's light and sound settings apply,
        // and later calls with the same id do not change them once the channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {        	
        	NotificationChannel channel = 
        		new NotificationChannel("1", "Alarms", NotificationManager.IMPORTANCE_DEFAULT);
        	channel.setDescription("Reminder notifications");        	
        			        		
        	channel.enableLights(true);
        	channel.setLightColor(Color.GREEN);        
                            
        	channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        			Notification.AUDIO_ATTRIBUTES_DEFAULT);
        	        
        	NotificationManagerCompat.from(context).createNotificationChannel(channel);
		}
        
        // Create a pending intent to resume this notification when clicked
        Intent baseIntent = new Intent(Settings.currentContext, com.zaltatra.sm.HwrNotesActivity.class);
        baseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);            
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0 before this
        // one is made.
        PendingIntent pendingIntent = PendingIntent.getActivity(Settings.currentContext, 0, baseIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    
        //define notif
        builder = new NotificationCompat.Builder(context, "1")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		 		.setContentIntent(pendingIntent);            
        
        Notification notif = builder.build();        
        // ledARGB is the light setting for versions without channels, matching the channel's
        // green.
        notif.ledARGB = Color.GREEN;
        
        // Send the notification.
        // The same ID is used to update or cancel this notification.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notif);        
	}//raiseSystemNotification()
	
	//------------------------------------------------------- 	
	public void clearSystemNotification()
	{
		Util.log("### clear system notif");
		
	    NotificationManager notifier = (NotificationManager)
	    			Settings.currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    // Because raiseSystemNotification always posts under this ID, this removes whichever
	    // reminder is showing.
	    notifier.cancel(NOTIFICATION_ID);
	}
}
