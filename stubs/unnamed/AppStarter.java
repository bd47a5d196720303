// Stand-in for the outside service that the main screen starts when online; it has no work
// to do on this host and only logs the start.
package unnamed;

import android.app.Activity;
import android.util.Log;

public class AppStarter {
    public static void start(Activity activity) {
        Log.d("AppStarter", "started for " + activity.getLocalClassName());
    }
}
