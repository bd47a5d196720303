// Stand-in for the OneSignal push SDK's opened-notification result (see com.onesignal.OneSignal).
package unnamed;

import com.onesignal.OSNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenedResult {
    /**
     * Only the notification is kept, so the JSON lacks the tapped action that OneSignal's open
     * result carries.
     */
    public OSNotification notification;

    public NotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("notification", notification.toJSONObject());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
