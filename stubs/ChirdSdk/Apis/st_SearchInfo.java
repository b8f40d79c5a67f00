// Stand-in for the camera SDK's scan result (see README): the devices found, by row.
package ChirdSdk.Apis;

public class st_SearchInfo {
    public int[] id = new int[50];
    public String[] alias = new String[50];
    public String[] address = new String[50];
}
