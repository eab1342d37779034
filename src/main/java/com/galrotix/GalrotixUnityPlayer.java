package com.galrotix;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity player that GalrotixUnityPlayerActivity builds and shows.
 */
public class GalrotixUnityPlayer extends UnityPlayer {

    public GalrotixUnityPlayer(Context context) {
        super(context);
    }
}
