/*
 * Contract for keeping Messenger subscribers, broadcasting a Message to them, and reporting how
 * many are registered.
 */
package com.norletor.videoinput.service;

import android.os.Message;
import android.os.Messenger;

public interface ISubscriptionTracker {

	void registerToSubscription(Messenger msgr);
	
	void deregisterFromSubscription(Messenger msgr);
	
	void sendMsgToSubscriptors(Message theMessage);
	
	int getNumberOfSubscriptors();
}
