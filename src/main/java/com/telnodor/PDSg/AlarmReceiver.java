/*
 * Handles alarm broadcasts and turns each one into either a system notification or an in-app
 * event. It first drops the alarm if a stored preference switches alarms off, or if the current
 * HHmm time falls inside the stored do-not-disturb window. It then reads the alarm id, title and
 * text from the intent extras and chooses sound or vibration from the device ringer mode. When
 * AppActivity has no instance or is paused, the notification is posted; otherwise the code and
 * text go to the running activity through CallNative_AppEvent and nothing is posted.
 */
package com.telnodor.PDSg;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import com.pushwoosh.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class AlarmReceiver extends BroadcastReceiver
{
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	public void onReceive(Context context, Intent intent) {
	    Logger.Log("######## Alarm: onReceive ");

		
		//$ 알림 사용여부 저장 체크 //////////////////////////////
    	SharedPreferences SP = context.getSharedPreferences(C.PREFERENCE_KEY, Context.MODE_PRIVATE);
    	// Only the exact string "false" turns alarms off; a missing key leaves them on.
    	String PrefValue = SP.getString("android::use_alarm_notification", null);
		if(PrefValue != null && PrefValue.equals("false")) {
		    Logger.Log("######## Alarm: onReceive unssed alarm notification");
			
			return;
		}

		
		//$ 주기적으로 알람 + 방해금지 시간 체크 //////////////////////////////
		AppActivity App = AppActivity.Instance();
		
		long NowTime = System.currentTimeMillis();
		Date NowDate = new Date(NowTime);
		SimpleDateFormat CurHourFormat = new SimpleDateFormat("HH");
		SimpleDateFormat CurMinuteFormat = new SimpleDateFormat("mm");
		String strCurHour = CurHourFormat.format(NowDate);
		String strCurMinute = CurMinuteFormat.format(NowDate);
		// Hour and minute are joined as HHmm: 09:05 gives "0905", which parses to 905 below, to
		// compare with the begin and end values stored in the same form.
		String strNowTime = strCurHour+strCurMinute;
		
		String NoAlarmUse = SP.getString("android::no_alarm_use", null);
		String NoAlarmBegin = SP.getString("android::no_alarm_begin", null);
		String NoAlarmEnd = SP.getString("android::no_alarm_end", null);
		// The quiet window applies only when no_alarm_use parses to 1; a non-empty value that is
		// not a number makes parseInt throw.
		if(NoAlarmUse != null && NoAlarmUse.length() > 0 && Integer.parseInt(NoAlarmUse) == 1) {
			//$ 방해금지 시간 체크
			if(NoAlarmBegin != null && NoAlarmBegin.length() > 0
				&& NoAlarmEnd != null && NoAlarmEnd.length() > 0) {
				int BeginTime = Integer.parseInt(NoAlarmBegin);
				int EndTime = Integer.parseInt(NoAlarmEnd);
				int CurTime = Integer.parseInt(strNowTime);
				
				// Equal begin and end values mean no quiet window at all.
				if(BeginTime != EndTime) {
					// Here the window wraps past midnight, with both ends counted: with begin 2200
					// and end 700, times 2330 and 630 are blocked and 1200 goes through.
					if(BeginTime > EndTime) {
						if(CurTime >= BeginTime || CurTime <= EndTime) {
							return;	//$ 방해금집시간	
						}
					}
					else {
						// Same-day window with both ends counted: with begin 1200 and end 1400,
						// times 1200 through 1400 are blocked.
						if(BeginTime <= CurTime &&
							CurTime <= EndTime) {
							return;	//$ 방해금집시간	
						}
					}
				}
			}
		}
		

		
		//$ 푸시 메세지 수신 처리 ////////////////////////////////
		NotificationManager NM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Current milliseconds cut down to an int, so alarms arriving at different times usually
		// get different ids and don't replace each other's notification.
		int NotiId = (int)System.currentTimeMillis();
		
		Bundle B = intent.getExtras();

		// Logs every extra; a key mapped to a null value makes toString throw here.
		for (Iterator<String> Iter = B.keySet().iterator(); Iter.hasNext();) {
			String MsgKey = Iter.next();
			String MsgValue = B.get(MsgKey).toString();
			Logger.Log("######## Alarm: Received message Key: " +MsgKey+" Val: "+MsgValue);
		}

		//$ 푸시 메세지 ///////////////////////////////////////
		String NotiCode = B.getString("alarm_id");
		if(NotiCode == null)
			NotiCode = "0";
		
		String NotiTitle = B.getString("alarm_title");
		if(NotiTitle == null)
			NotiTitle = context.getString(R.string.app_name);
		
		String NotiText = B.getString("alarm_text");
		if(NotiText == null)
			NotiText = "";
		
		// A non-numeric alarm_id falls back to code 0.
		int AlarmCode = 0;
		try {
			AlarmCode = Integer.parseInt(NotiCode);
		}
		catch (Exception e){
			AlarmCode = 0;
		}
		
		//$ 푸시 메세지 사운드 리소스 ////////////////////////////////
		boolean bUsedSound = false;
		String NotiSound = "push_noti";
		Uri SoundUri = null;
		// With bUsedSound false this block is skipped, SoundUri stays null, and the default sound
		// is used further down.
		if(bUsedSound) {
	        try {
	        	int NotiSoundId = context.getResources().getIdentifier(NotiSound, "raw", context.getPackageName());
	        	SoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + NotiSoundId);
	        }
	        catch (Exception e){
	        	SoundUri = null;
	        }
		}
		
		boolean bSlient = false;
		boolean bOnlyVibration = false;
		// Silent mode gets neither sound nor vibration, vibrate mode gets only the vibration
		// pattern, and any other mode gets sound.
		AudioManager AM = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(AM != null) {
        	int RingerMode = AM.getRingerMode();
        	
        	if(RingerMode == AudioManager.RINGER_MODE_SILENT) {
        		bSlient = true;
        	}
        	else if(RingerMode == AudioManager.RINGER_MODE_VIBRATE) {
        		bOnlyVibration = true;
        	}
        }
		
		//$ 푸시 메세지 아이콘 리소스 ///////////////////////////////
		int smallIconId = R.drawable.pw_notification;
		
		Logger.Log("######## Alarm: Received message Notification <BEGIN>");
		{
			Intent NotiIntent = new Intent(context, AppActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing AppActivity to the front instead of
			// stacking a new one.
			NotiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The alarm code is the request code, so alarms with different ids get separate
			// PendingIntents.
			PendingIntent PI = PendingIntent.getActivity(context, AlarmCode, NotiIntent, 0);

			
			//$ 푸시 메세지 준비 ////////////////////////////////////
			NotificationCompat.Builder NotiBuilder = new NotificationCompat.Builder(context)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(smallIconId)
					.setTicker(NotiText)
					.setContentTitle(NotiTitle)
					.setContentText(NotiText)
					.setContentIntent(PI);
			
			if(bSlient != true) {
				if(bOnlyVibration != true) {
					if(SoundUri != null)
						NotiBuilder.setSound(SoundUri);
					else
						NotiBuilder.setDefaults(Notification.DEFAULT_SOUND);
				}
				else {
					// Waits 0ms, vibrates 300ms, pauses 200ms, then vibrates 300ms again.
					long [] pattern = { 0,300,200,300 };		
					NotiBuilder.setVibrate(pattern);							
				}	
			}

			Notification Noti = NotiBuilder.build();

			
			if(Noti != null) {
				//$ 푸시 메세지 수신 체크 /////////////////////////////////
				String AppRunningStr = ((App == null)?("App == null"):("App Launched"));
			    Logger.Log("######## Alarm: Received message Check <BEGIN> " + AppRunningStr);
			    
				// A paused or absent activity gets the system notification; a running foreground
				// activity handles the alarm itself, so no notification is posted.
				if(App == null || App.bPaused) {
					NM.notify(NotiId, Noti);
				}
				else {
					App.CallNative_AppEvent(	C.APP_EVENT_ALARM,
							AlarmCode,
							NotiText);
				}
			    Logger.Log("######## Alarm: Received message Check <ENDED>");
			}
		}//$ 푸시 메세지 ///////////////////////////////////////
	    Logger.Log("######## Alarm: Received message Notification <ENDED>");
	}
}
