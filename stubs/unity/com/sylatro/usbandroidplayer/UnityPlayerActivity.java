/*
 * Stand-in for the UnityPlayerActivity that Unity's Android export generates in the game's
 * package (the Unity engine is not here): it makes the player for this activity and shows it.
 */
package com.sylatro.usbandroidplayer;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
