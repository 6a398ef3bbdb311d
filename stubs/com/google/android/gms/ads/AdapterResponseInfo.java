// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the ad source, named after the
// ad unit that was filled.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adUnitId;

    AdapterResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * A fixed name, where the real one names the network that served the ad.
     */
    public String getAdSourceName() {
        return "stand-in";
    }

    public String getAdSourceId() {
        return adUnitId;
    }

    public String getAdSourceInstanceName() {
        return adUnitId;
    }

    public String getAdSourceInstanceId() {
        return adUnitId;
    }
}
