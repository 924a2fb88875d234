/*
 * Declares service calls to add message listeners, send messages to the MCU service, and switch
 * source.
 */
package com.norletor.videoinput.service;

import android.os.Bundle;

public interface IService {

	public void addServiceMessageListener (IServiceObject serviceListener);
	
	public void sendMsgToMCUService (int msg, int arg1, int arg2, Object obj, Bundle data);
	
	public void switchSource(int signalSource, int switchReason);
}
