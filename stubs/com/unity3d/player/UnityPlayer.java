// Stand-in for Unity's player class (the engine is not rebuilt): the activity Unity runs in and
// the messages that the plug-in sends back to the game, logged instead of delivered.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
