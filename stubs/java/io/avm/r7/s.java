// Stand-in for the outside update-check service that the app calls on each launcher resume.
// The service can't be had here: this checks nothing and says so in the log.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "stand-in: no update check for " + activity.getPackageName());
    }
}
