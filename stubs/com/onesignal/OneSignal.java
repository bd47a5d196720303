// Stand-in for the OneSignal push SDK (outside code that can't be had here): it keeps the handlers
// that the app registers at start and hands them each notification that deliver() brings, as the
// SDK does when a push arrives (received) or the user taps it (opened).
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import unnamed.NotificationOpenedResult;

public final class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(NotificationOpenedResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    static Builder registered;
    // Two SDK switches that the app turns off; kept, they change nothing on this host;
    static boolean optionB = true;
    static boolean optionC = true;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void b(boolean on) {
        optionB = on;
    }

    public static void c(boolean on) {
        optionC = on;
    }

    // A push with this additional data arrives, or is opened by the user;
    public static void deliver(JSONObject additionalData, boolean opened) {
        if (registered == null) return;
        OSNotification notification = new OSNotification(additionalData);
        if (opened && registered.openedHandler != null) {
            registered.openedHandler.notificationOpened(new NotificationOpenedResult(notification));
        } else if (!opened && registered.receivedHandler != null) {
            registered.receivedHandler.notificationReceived(notification);
        }
    }

    public static final class Builder {
        OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        boolean unsubscribeWhenDisabled;
        NotificationOpenedHandler openedHandler;
        NotificationReceivedHandler receivedHandler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        // Registers the settings and handlers;
        public void init() {
            registered = this;
        }
    }
}
