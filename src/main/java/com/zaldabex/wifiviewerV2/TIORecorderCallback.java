/*
 * Reports recording progress in seconds, and an automatic stop with its reason.
 */
package com.zaldabex.wifiviewerV2;

public interface TIORecorderCallback {
	public int recordTimerCallback(int secondCount);

	public void recordAutoStopCallback(int reason);
}
