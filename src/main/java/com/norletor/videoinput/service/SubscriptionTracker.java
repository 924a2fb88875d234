/*
 * Keeps a list of distinct, non-null Messengers; sendMsgToSubscriptors sends each one its own copy
 * of a message, then passes the original to every listener in VideoService.mServiceListenerList.
 */
package com.norletor.videoinput.service;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Vector;

public class SubscriptionTracker implements ISubscriptionTracker {

	private Vector<Messenger> mSubscriptorsMessenger;
	private static final String TAG = "VideoServiceSubTracker";
	
	public SubscriptionTracker()
	{
		mSubscriptorsMessenger = new Vector<Messenger>(0);
	}
	
	@Override
	public void registerToSubscription(Messenger msgr) 
	{
		// Null or duplicate messengers are rejected, so each subscriber gets at most one copy per
		// broadcast.
		if((msgr == null) || mSubscriptorsMessenger.contains(msgr))
		{
			Log.e(TAG, "Trying to register an existing subscriptor again or registering a null messenger.");
			return;
		}
		
		mSubscriptorsMessenger.add(msgr);
	}

	@Override
	public void deregisterFromSubscription(Messenger msgr) 
	{
		if(mSubscriptorsMessenger.contains(msgr))
		{
			mSubscriptorsMessenger.remove(msgr);
		}
		else
		{
			Log.e(TAG, "Unknown subscriptor is trying to deregister.");
		}
	}

	@Override
	public void sendMsgToSubscriptors(Message theMessage) 
	{
		for(Messenger theMessenger : mSubscriptorsMessenger)
		{
			// A fresh copy per messenger keeps one Message object from being sent more than once.
			Message m = new Message();
			m.copyFrom(theMessage);
			
			try
			{
				theMessenger.send(m);
			}
			catch(RemoteException e)
			{
				// A failed send is only logged, so the remaining subscribers and the local
				// listeners are still reached.
				Log.e(TAG, "RemoteException is thrown during sending video signal status to one of subscriptors.");
			}	
		}
		
		for(IServiceObject so: VideoService.mServiceListenerList)
		{
			so.videoMessageCallback(theMessage);
		}
	}

	@Override
	public int getNumberOfSubscriptors() 
	{
		return mSubscriptorsMessenger.size();
	}

}
