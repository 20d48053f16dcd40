// Stand-in for Unity's engine class, which can't run here: it holds only the activity that the
// plug-ins read. A Unity app brings the real one, so this stays out of the plug-in jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
