/* Stand-in for Firebase Dynamic Links (not served here): reads the deep link out of the intent's
   data URI without a network. A long dynamic link carries the deep link in its "link" query
   parameter; any other intent gives no data (null). */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() { }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        PendingDynamicLinkData result = link != null && !link.isEmpty() ? new PendingDynamicLinkData(Uri.parse(link)) : null;
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
