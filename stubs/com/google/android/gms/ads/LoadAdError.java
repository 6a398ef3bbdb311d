// Stand-in for Google Mobile Ads (an ad service, not rebuilt): an ad that failed to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
