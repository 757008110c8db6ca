/*
 * Stand-in for Unity's player view (the Unity engine is not here). Making a player for an activity
 * sets currentActivity, as Unity does; UnitySendMessage, Unity's only way back into the scene's
 * scripts, writes each call to the log under the tag "Unity" as "object.method: message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + ": " + message);
    }
}
