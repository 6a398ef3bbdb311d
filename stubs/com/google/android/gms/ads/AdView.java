// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a banner view that loads for a
// non-empty ad unit id, shows a solid block of its size, and reports an impression and its paid
// value when it is first shown on screen and a click when clicked, until it is destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId = "";
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * The real AdView throws if the ad unit id is set a second time; this stub just replaces it.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * The request is ignored, and the ad always fills on the next main-looper turn once an id and
     * size are set; the real one asks the network and can fail, for example when there is no fill.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id or size"));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            setMinimumWidth((int) (adSize.width * density));
            setMinimumHeight((int) (adSize.height * density));
            setBackgroundColor(Color.rgb(0xFF, 0xB3, 0x00));
            responseInfo = new ResponseInfo(adUnitId);
            if (adListener != null) adListener.onAdLoaded();
            reportImpressionIfShown();
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        reportImpressionIfShown();
    }

    private void reportImpressionIfShown() {
        if (responseInfo == null || impressed || !isShown()) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        // the value of one impression, here proportional to the banner's area
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(new AdValue((long) adSize.width * adSize.height, "USD"));
        }
    }

    /** Releases the banner: it reports nothing more. */
    public void destroy() {
        adListener = null;
        onPaidEventListener = null;
        responseInfo = null;
    }

    @Override
    public boolean performClick() {
        if (adListener != null && responseInfo != null) {
            adListener.onAdClicked();
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
        return super.performClick();
    }
}
