// Stand-in for Unity's UnityPlayer: only the member that Share reads. The game's engine sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
