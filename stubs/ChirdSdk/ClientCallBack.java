// Stand-in for the camera SDK's callbacks (see README); the stand-in calls them on the main thread.
package ChirdSdk;

import android.graphics.Bitmap;

import ChirdSdk.Apis.st_DateInfo;

public interface ClientCallBack {
    void videoStreamBitmapCallBack(Bitmap bitmap);

    void audioDataCallBack(int nLen, byte[] data);

    void serialDataCallBack(int nLen, byte[] data);

    void paramChangeCallBack(int type);

    void snapBitmapCallBack(String path, Bitmap bitmap, int width, int height);

    void playbackStreamBitmapCallBack(st_DateInfo dateInfo, Bitmap bitmap);

    void videoStreamDataCallBack(int format, int width, int height, int len, byte[] data);

    void disConnectCallBack();

    void recordTimeCountCallBack(String time);

    void recordStopBitmapCallBack(String path, Bitmap bitmap);
}
