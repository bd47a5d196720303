// Stand-in for the OneSignal push SDK's notification (see OneSignal): the payload's additional data.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotification {
    public final Payload payload = new Payload();

    public static class Payload {
        public JSONObject additionalData;
    }

    public OSNotification(JSONObject additionalData) {
        payload.additionalData = additionalData;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("additionalData", payload.additionalData);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
