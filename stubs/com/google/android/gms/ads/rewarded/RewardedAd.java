// Stand-in for Google Mobile Ads (an ad service, not rebuilt): loads an ad for a non-empty ad unit
// id; show covers the activity with a solid view, reports showed, impression and paid value, and
// after the ad's PLAY_MILLIS the reward and the dismissal. An ad shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    public static final long PLAY_MILLIS = 1000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private OnPaidEventListener onPaidEventListener;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    /**
     * Requests nothing: a null or empty ad unit id fails with code 1 and any other id loads,
     * unlike the real SDK, which fetches an ad from the network.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MAIN.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId, new ResponseInfo(adUnitId)));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            return;
        }
        shown = true;
        View screen = new View(activity);
        screen.setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (onPaidEventListener != null) {
            // the value of one impression, here proportional to the screen it covered
            onPaidEventListener.onPaidEvent(new AdValue((long) decor.getWidth() * decor.getHeight(), "USD"));
        }
        // The reward and dismissal come after a fixed PLAY_MILLIS, whatever the user does, while a
        // real ad waits for the user to watch it.
        MAIN.postDelayed(() -> {
            listener.onUserEarnedReward(new RewardItem(1, adUnitId));
            decor.removeView(screen);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        }, PLAY_MILLIS);
    }
}
