/*
 * Stand-in for the Unity engine's player view; no engine runs here. It is a plain FrameLayout, and
 * UnitySendMessage logs each message with Log.i under the tag "Unity" as gameObject.method(message),
 * so a run or a test can read what reached the game.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
