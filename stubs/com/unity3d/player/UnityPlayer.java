// Stand-in for Unity's own UnityPlayer, which no registry serves: the host sets currentActivity,
// and each message that Unity would receive is printed as a line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
