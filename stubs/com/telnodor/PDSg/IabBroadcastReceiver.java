/*
 * Stand-in for the store's broadcast receiver: it tells its listener whenever the broadcast it is
 * registered for (the store's PURCHASES_UPDATED) arrives.
 */
package com.telnodor.PDSg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	IabBroadcastListener Listener;

	public IabBroadcastReceiver(IabBroadcastListener InListener)
	{
		Listener = InListener;
	}

	@Override
	public void onReceive(Context InContext, Intent InIntent)
	{
		if(Listener != null) Listener.receivedBroadcast();
	}
}
