/*
 * Relays every broadcast it receives that has a non-empty action to VideoService, wrapping the
 * received intent as the "intent" extra so the service decides what to do.
 */
package com.norletor.videoinput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.videoinput.service.VideoService;

public class ServiceStartup extends BroadcastReceiver
{
	private static final String TAG = "ServiceStartup";

	@Override
	public void onReceive(Context context, Intent receivedIntent)
	{
		Log.d(TAG, "onReceive," + receivedIntent.getAction());
		// Broadcasts without an action are logged and dropped.
		if(!TextUtils.isEmpty(receivedIntent.getAction()))
		{
			// Start the service and pass along the intent.  Service can receive and determine action
			Intent startServiceIntent = new Intent(context, VideoService.class);
			startServiceIntent.putExtra("intent", receivedIntent);
			context.startService(startServiceIntent);
		}
	}
}
