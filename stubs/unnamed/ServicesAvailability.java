// Stand-in for Google Play services' availability check: this host has no Play services to ask,
// so it reports them available (0), and only logs any other status it is handed.
package unnamed;

import android.content.Context;
import android.util.Log;

public class ServicesAvailability {
    private static final ServicesAvailability instance = new ServicesAvailability();

    public static ServicesAvailability getInstance() {
        return instance;
    }

    public int checkAvailability(Context context) {
        return 0;
    }

    public void handleStatus(int status) {
        Log.w("ServicesAvailability", "Play services status " + status);
    }
}
