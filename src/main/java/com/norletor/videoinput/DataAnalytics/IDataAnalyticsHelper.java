/*
 * Interface with one method that returns an int, named for the OPS video source.
 */
package com.norletor.videoinput.DataAnalytics;

public interface IDataAnalyticsHelper {
	int getOpsVideoSource();
}
