/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). It is the view the
 * activity shows, remembers the activity Unity runs on, and plays Unity's receiving side:
 * each UnitySendMessage is written to the log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }

    public View getView() {
        return this;
    }

    public void pause() {
        Log.i("Unity", "player paused");
    }

    public void resume() {
        Log.i("Unity", "player resumed");
    }

    public void quit() {
        Log.i("Unity", "player quit");
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
