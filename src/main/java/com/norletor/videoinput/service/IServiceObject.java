/*
 * Callback contract receiving video and MCU messages as android.os.Message objects.
 */
package com.norletor.videoinput.service;

import android.os.Message;

public interface IServiceObject {
	public void videoMessageCallback(Message videoMsg);
	
	public void mcuMessageCallback(Message mcuMsg);
}
