/* Stand-in for Login with Amazon's RequestContext (not served here): ties authorizations to the
 * activity that starts them and to the AuthorizeListener that receives their outcome. */
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public final class RequestContext {
    private final Activity activity;
    private AuthorizeListener listener;

    private RequestContext(Activity activity) {
        this.activity = activity;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /* Sign-in here needs no browser round trip, so no result waits for the activity to resume. */
    public void onResume() {
        Log.d("RequestContext", "onResume: no pending authorization for " + activity.getLocalClassName());
    }

    /* Read by AuthorizationManager. */
    public Context getContext() {
        return activity;
    }

    /* Read by AuthorizationManager. */
    public AuthorizeListener getAuthorizeListener() {
        return listener;
    }
}
