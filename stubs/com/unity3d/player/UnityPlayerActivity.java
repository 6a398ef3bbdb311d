// Stand-in for Unity's player activity (Unity is not served): a plain activity with no player view.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
