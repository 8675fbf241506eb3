// Stand-in for the Unity engine's UnityPlayer, which the engine puts into a game's build.
// The engine sets currentActivity; here whatever plays the engine's part sets it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	// In place of calling into the game's scripts, logs the call under the tag "Unity".
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
