// Stand-in for IronSource mediation (an ad service, not served): takes consent and lifecycle calls.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    /**
     * Every call here is ignored.
     */
    public static void setConsent(boolean consent) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
