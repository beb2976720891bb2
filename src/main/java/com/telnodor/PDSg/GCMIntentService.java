/*
 * Handles callbacks from the push library's GCM base service, passing registration and
 * unregistration ids to the running AppActivity when there is one. For each message it reads the
 * header, title, s, noti_code and pw_badges extras, falling back to defaults, and builds a
 * notification whose alert follows the ringer mode. That notification is posted through
 * NotificationManager only while no activity exists or it is paused; otherwise the code and text
 * go to native code instead. Errors are only logged.
 */
package com.telnodor.PDSg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import com.arellomobile.android.push.PushGCMIntentService;
import com.pushwoosh.support.v4.app.NotificationCompat;

import java.util.Iterator;

public class GCMIntentService extends PushGCMIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Logger.Log("######## GCM: Device registered: " + registrationId);
    	// With no activity instance the id is only logged, not forwarded.
    	AppActivity App = AppActivity.Instance();    	
    	if (App != null ) 
    		App.RegisteredGCM(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Logger.Log("######## GCM: Device unregistered: " + registrationId);
    	AppActivity App = AppActivity.Instance();    	
    	if (App != null ) 
    		App.UnregisteredGCM(registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Logger.Log("######## GCM: Received message");
        Logger.Log("######## GCM onMessage:" + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
        
        AppActivity App = AppActivity.Instance();
    	NotificationManager NM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// The millisecond clock truncated to int gives each message its own id, so a new
    	// notification is added beside earlier ones instead of replacing them.
    	int NotiId = (int)System.currentTimeMillis();
    	Bundle B = intent.getExtras();
    	Logger.Log("######## GCM:" + B.toString());
    	// Every extra is logged, which produces output only in debug builds through Logger.
    	Iterator<String> Iter = B.keySet().iterator();
    	while(Iter.hasNext()) {
    		String MsgKey = Iter.next();
    		String MsgValue = B.get(MsgKey).toString();
            Logger.Log("######## GCM: Received message Key: " + MsgKey + " Val: " + MsgValue);    		
    	}

    	String NotiTitle = B.getString("header");
    	String NotiText;
    	if (NotiTitle == null) 		NotiTitle = context.getString(R.string.app_name);

    	NotiText = B.getString("title");
    	if (NotiText == null) 		NotiText = "";

    	String NotiSound = B.getString("s");
    	if (NotiSound == null) 		NotiSound = "push_noti";

    	String NotiCode = B.getString("noti_code");
    	if (NotiCode == null) 		NotiCode = "0";

    	String NotiBadge = B.getString("pw_badges");
    	if (NotiBadge == null) 		NotiBadge = "0";
    	
    	int NotiCodeInt = 0;
    	int NotiBadgeInt = 0;
    	// Both values are parsed in one try, so a bad noti_code skips the badge parse and leaves
    	// both at 0. A bad badge keeps the code: noti_code "7" with pw_badges "x" gives code 7 and
    	// badge 0.
    	try {
    		NotiCodeInt = Integer.parseInt(NotiCode);
    		NotiBadgeInt = Integer.parseInt(NotiBadge);
    	}
    	catch (Exception e) {
    		NotiBadgeInt = 0;
    	}

    	boolean bUsedSound = false;
    	Uri SoundUri = null;
    	if (bUsedSound) {
        	try {
        		int NotiSoundId = context.getResources().getIdentifier(NotiSound, "raw", context.getPackageName());
        		SoundUri = Uri.parse("android.resource://"+context.getPackageName()+"/"+NotiSoundId);
        	}
        	catch (Exception e) {
        	}
    	}

    	boolean bSlient = false;
    	boolean bOnlyVibration = false;
    	// A silent ringer gets neither sound nor vibration, and vibrate mode gets only the
    	// vibration pattern below.
    	AudioManager AM = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	if (AM != null) {
    		int RingerMode = AM.getRingerMode();
    		if (RingerMode == AudioManager.RINGER_MODE_SILENT) {
    			bSlient = true;
    		}
    		else if (RingerMode == AudioManager.RINGER_MODE_VIBRATE) {
    			bOnlyVibration = true;
    		}
    	}
        
    	int smallIconId = R.drawable.pw_notification;    	
    	
    	Notification Noti;
       	Logger.Log("######## GCM: Received message Notification <BEGIN>");
        Intent NotiIntent = new Intent(context, AppActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing AppActivity to the front instead of
        // stacking a new instance.
        NotiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // noti_code is the request code, so messages with the same code share one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent PI = PendingIntent.getActivity(context, NotiCodeInt, NotiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder NotiBuilder = new NotificationCompat.Builder(context)
        	.setAutoCancel(true)
        	.setWhen(System.currentTimeMillis())
        	.setSmallIcon(smallIconId)
        	.setTicker(NotiText)
        	.setContentTitle(NotiTitle)
        	.setContentText(NotiText)        	
        	.setContentIntent(PI);
        if (NotiBadgeInt > 0)
        	NotiBuilder.setNumber(NotiBadgeInt);
        if (!bSlient) {
            if (bOnlyVibration) {
            	// Pattern in ms: start at once, vibrate 300, pause 200, vibrate 300.
            	long[] VibratePattern = new long[] {0, 300, 200, 300};
                NotiBuilder.setVibrate(VibratePattern);
            }
            else {
            	// In normal ringer mode the default sound plays unless a sound URI was resolved.
            	if (SoundUri != null)
            		NotiBuilder.setSound(SoundUri);
            	else
            		NotiBuilder.setDefaults(Notification.DEFAULT_SOUND);
    		}
        }
        
        Noti = NotiBuilder.build();
        if (Noti != null) {
        	String AppRunningStr = (App==null) ? "App == null" : "App Launched";
        	Logger.Log("######## GCM: Received message Check <BEGIN> " + AppRunningStr);
        	
        	// A running, unpaused activity receives event C.APP_EVENT_PUSH with the code and text
        	// instead of a system notification.
        	if (App == null || App.bPaused) {
        		if (NotiBadgeInt > 0)
        			Noti.number = NotiBadgeInt;
        		NM.notify(NotiId, Noti);
        	}
        	else {        		
        		App.CallNative_AppEvent(C.APP_EVENT_PUSH, NotiCodeInt, NotiText);
        	}
        	Logger.Log("######## GCM: Received message Check <ENDED>");
        }
       	Logger.Log("######## GCM: Received message Notification <ENDED>");
    }

    @Override
    public void onError(Context context, String errorId) {
    	Logger.Log("######## GCM: Received Error " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	Logger.Log("######## GCM: Received recoverable error: " + errorId);
        // The base class decides whether registration is retried.
        return super.onRecoverableError(context, errorId);
    }
}
