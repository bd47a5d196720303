/*
 * Initializes the app process: when the availability check returns 0 it registers OneSignal push
 * handlers, otherwise it passes the status to handleStatus, and in both cases it sets one bundled
 * font for the four default typeface families. Opening a notification with additional data starts
 * SplashActivity with its url and activity_title values as extras; receiving one only logs it.
 */
package com.jalbenex.app;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FontOverride;
import unnamed.NotificationOpenedResult;
import unnamed.ServicesAvailability;

public final class MyApplication  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ServicesAvailability servicesAvailability = ServicesAvailability.getInstance();
        int status = servicesAvailability.checkAvailability(this);
        // A nonzero status skips push setup entirely, so no notification handlers are registered
        // then.
        if (status != 0) {
            servicesAvailability.handleStatus(status);
        } else {
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .setNotificationOpenedHandler(new NotificationOpenedListener())
                    .setNotificationReceivedHandler(new NotificationReceivedListener())
                    .init(); //register onesignal listeners

            OneSignal.c(false);
            OneSignal.b(false);
        }

        FontOverride.setDefaultFont(this, "DEFAULT", "webYekan.ttf");
        FontOverride.setDefaultFont(this, "MONOSPACE", "webYekan.ttf");
        FontOverride.setDefaultFont(this, "SERIF", "webYekan.ttf");
        FontOverride.setDefaultFont(this, "SANS_SERIF", "webYekan.ttf");
    }

    class NotificationOpenedListener implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(NotificationOpenedResult result){

            Log.d("Log:notifOpened", result.toJSONObject().toString());

            // Notifications without additional data are logged but start nothing.
            JSONObject data = result.notification.payload.additionalData;

            if (data != null) {
                Intent i = new Intent(getApplicationContext(), SplashActivity.class);

                try {
                    if (data.has("url")){
                        i.putExtra("url", data.getString("url"));
                    }
                    if (data.has("activity_title")) {
                        i.putExtra("title", data.getString("activity_title"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // NEW_TASK is required because this starts an activity from the application
                // context rather than an activity; REORDER_TO_FRONT brings an existing
                // SplashActivity forward instead of stacking another.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(i);
            }
        }
    }

    public class NotificationReceivedListener implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            Log.d("Log:notifReceived", notification.toJSONObject().toString());
        }
    }
}
