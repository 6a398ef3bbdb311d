// Stand-in for Google Mobile Ads (an ad service, not rebuilt): what an impression earned.
package com.google.android.gms.ads;

public final class AdValue {
    public static final int PRECISION_ESTIMATED = 1;

    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Always ESTIMATED here; the real AdValue reports each value's own precision.
     */
    public int getPrecisionType() {
        return PRECISION_ESTIMATED;
    }
}
