/* Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not served here): the app's
 * IntentService that ADMMessageReceiver starts; it passes each ADM intent to the callback for its
 * action: REGISTRATION with registration_id, unregistered or error extras, RECEIVE to onMessage. */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("deprecation")
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ADM.ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(action)) {
            if (intent.hasExtra(ADM.EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
            } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            }
        } else {
            Log.w("ADMMessageHandlerBase", "ignored intent " + intent);
        }
    }
}
