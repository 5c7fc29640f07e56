package im.fir.sdk;

import android.content.Context;

/**
 * Stand-in for the fir.im crash-report service's SDK, a remote service that is not rebuilt here:
 * init accepts the app and reports nothing. CrashHandler keeps the app's own crash records.
 */
public class FIR {

    public static void init(Context context) {
    }
}
