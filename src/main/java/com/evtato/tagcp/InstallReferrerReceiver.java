/*
 * Handles the install-referrer broadcast. It reads the referrer extra and stops if a non-empty
 * referrer is already cached. Otherwise it saves the new referrer, reads the application id and
 * develop-mode flag from the application's meta-data, and reports the install through TATracking
 * with the Android id. It then forwards the same intent to each receiver class named in this
 * receiver's own meta-data under keys starting with "forward". The develop-mode flag is the static
 * FEATURES.SUPPORT_DEVLOPMODE that CpManager also reads.
 */
package com.evtato.tagcp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evtato.tagcp.common.BUILDS;
import com.evtato.tagcp.common.DeviceAppInfo;
import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tracking.TATracking;

import java.io.FileNotFoundException;
import java.io.IOException;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		LOG.debug(">> onReceive");
		
		LOG.debug("++ TACCP Library VERSION         : "+ BUILDS.VERSION);
		LOG.debug("++ TACCP Library DATE            : "+ BUILDS.BUILD_DATE);
		
		// With no extras the referrer stays an empty string and is still saved and tracked; a
		// bundle without the key gives null, which skips everything after the cache check.
		String referrer = "";
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			referrer = extras.getString("referrer");
		}
		
		LOG.debug("++ referrer == "+ referrer);
		
		String cached_referrer = InternalStorage.getReferrer(context);
		// Only a non-empty cached value stops here, so after an empty referrer was saved the next
		// broadcast is handled in full.
		if(!TextUtils.isEmpty(cached_referrer)){
			LOG.debug("++ referrer value exist");
			LOG.debug("-- return");
			return;
		}

		if(referrer != null){
			try {
				// A failed save is only logged; tracking and forwarding still run.
				InternalStorage.setReferrer(context, referrer);
				LOG.debug("++ referrer data save complete in cache");
			} catch (FileNotFoundException e) {
				LOG.debug("++ referrer data save failed - FileNotFoundException");
				e.printStackTrace();
			} catch (IOException e) {
				LOG.debug("++ referrer data save failed - IOException");
				e.printStackTrace();
			}
			/* Read application meta data */
			String contentsId = null;
			
			String androidId = DeviceAppInfo.getAndroidId(context);
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if(null != ai.metaData){
					contentsId       = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
					
					// getBoolean yields false when the key is missing, and this code only ever
					// sets the flag to true.
					boolean developMode = ai.metaData.getBoolean("com.evtato.tagcp.sdk.DevelopMode");
					LOG.debug("++ contentsId : " + contentsId);
					LOG.debug("++ developMode : " + developMode);
					if(developMode) {
						FEATURES.SUPPORT_DEVLOPMODE = true;
					}
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				// Without the package's own info the method returns before tracking and
				// forwarding; missing meta-data instead leaves contentsId null for traceInstall.
				LOG.debug("-- return");
				return;
			}
			
			LOG.debug("++ FEATURES.SUPPORT_DEVLOPMODE : "+ FEATURES.SUPPORT_DEVLOPMODE);
			TATracking.traceInstall(contentsId, referrer, null, androidId);
			
			try {
				// Reads meta-data declared on this receiver's manifest entry, not the
				// application's.
				ComponentName cn = new ComponentName(context,InstallReferrerReceiver.class);
				ActivityInfo ai = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				
				if(null != bundle){
					for(String otherReceiver : bundle.keySet()){
						LOG.debug("++ otherReceiver : "+ otherReceiver);
						if(!otherReceiver.startsWith("forward")){
							LOG.debug("-- continue");
							continue;
						}
						String receiverName =  bundle.getString(otherReceiver);
						// Each value must name a BroadcastReceiver class with an accessible
						// no-argument constructor; it is created by reflection and given the same
						// context and intent.
						BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receiverName).newInstance();
						    
						receiver.onReceive(context, intent);
						LOG.debug("++ Forward ["+ receiverName +"] forward referrer string to another receiver");
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// These catches sit outside the loop, so one failing class stops forwarding to the
				// receivers not yet reached.
				LOG.debug("++ _Forward referrer data save failed - NameNotFoundException");
				e.printStackTrace();
			} catch (InstantiationException e) {
				LOG.debug("++ _Forward referrer data save failed - InstantiationException");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				LOG.debug("++ _Forward referrer data save failed - IllegalAccessException");
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				LOG.debug("++ _Forward referrer data save failed - ClassNotFoundException");
				e.printStackTrace();
			}
		}
	}
}
