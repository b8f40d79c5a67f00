// Stand-in for the camera SDK's local scan (see README): it finds the stand-in camera while
// CHD_Client.sCameraOn is set, and nothing otherwise. Nothing goes over the network.
package ChirdSdk;

public class CHD_LocalScan {
    public int getLocalScanNum() {
        return CHD_Client.sCameraOn ? 1 : 0;
    }

    public String getLocalDevIpAddress(int index) {
        return CHD_Client.ADDRESS;
    }

    public String getLocalDevAlias(int index) {
        return "Stand-in camera";
    }
}
