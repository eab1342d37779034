/* Stand-in for Firebase Cloud Messaging's RemoteMessage (its token and messages come from Firebase's servers, which this machine cannot reach): a message read from
   the Bundle FCM delivers. "from" is the sender, keys starting with "gcm.notification." make the
   notification part, and every other key not reserved by FCM (google.*, gcm.*, from,
   collapse_key, message_type) is a data entry. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                data.put(key, value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification."))
                return new Notification(bundle.getString("gcm.notification.body"));
        }
        return null;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
