// Stand-in for the Bugtags SDK: start() only notes in the log that no reports are sent.
package com.bugtags.library;

import android.app.Application;
import android.util.Log;

public class Bugtags {
    public static void start(String appKey, Application application, int event) {
        Log.d("Bugtags", "stand-in started, event " + event + "; no reports are sent");
    }
}
