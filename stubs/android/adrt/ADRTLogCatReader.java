/*
 * Stand-in for the log bridge that the AIDE IDE links into the apps it builds, to stream their
 * logcat back to the IDE. Outside that IDE there is no one to stream to, so it does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
