/* Stand-in for Firebase's FirebaseApp (not served here): the default app, which the real SDK's
   init provider creates in every process of a configured app; it answers with the process's
   application. */
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() { }

    public static FirebaseApp getInstance() {
        if (ActivityThread.currentApplication() == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return DEFAULT;
    }

    public Context getApplicationContext() {
        Application application = ActivityThread.currentApplication();
        if (application == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return application;
    }
}
