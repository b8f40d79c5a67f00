// Stand-in for the camera SDK's playback date (see README): only the type is named by the app.
package ChirdSdk.Apis;

public class st_DateInfo {
}
