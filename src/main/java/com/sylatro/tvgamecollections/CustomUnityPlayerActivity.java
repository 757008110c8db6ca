/*
 * The hall's Unity activity base: on top of UpgradeActivity's downloads it makes the Unity player
 * for this activity in onCreate, and SetAsUnityView makes that player the content view.
 */
package com.sylatro.tvgamecollections;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class CustomUnityPlayerActivity extends UpgradeActivity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    protected void SetAsUnityView() {
        setContentView(mUnityPlayer);
    }
}
