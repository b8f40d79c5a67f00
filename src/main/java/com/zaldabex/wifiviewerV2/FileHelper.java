/*
 * Asks the platform media scanner to index one file: performMediaScan builds the absolute path and
 * opens a connection, onMediaScannerConnected requests the scan, and onScanCompleted disconnects.
 * The context is static, so passAppContext on any instance must come first; otherwise
 * performMediaScan returns without scanning.
 */
package com.zaldabex.wifiviewerV2;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class FileHelper implements MediaScannerConnection.MediaScannerConnectionClient {
	private static Context mAppContext = null;
	private MediaScannerConnection mConnection;
	private String mFileName;
	private boolean busyFlag = false;

	public void passAppContext(Context appContext) {
		mAppContext = appContext.getApplicationContext();
	}

	public boolean isBusy() {
		return busyFlag;
	}

	public void performMediaScan(String filePath, String fileName) {
		if (mAppContext == null)
			return;

		mFileName = new File(filePath, fileName).getAbsolutePath();
		Log.v("test1", "perform scan:" + mFileName);

		// busyFlag stays true from here until onScanCompleted clears it.
		busyFlag = true;
		mConnection = new MediaScannerConnection(mAppContext, this);
		mConnection.connect();
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(mFileName, null);
	}

	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
		busyFlag = false;
	}
}
