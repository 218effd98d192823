// Stand-in for Unity's com.unity3d.player.UnityPlayer (the host engine is not rebuilt): only the
// two members that the plug-ins use. UnitySendMessage prints each call on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Unlike Unity, delivers nothing to any GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
