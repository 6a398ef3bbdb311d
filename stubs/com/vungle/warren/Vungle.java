// Stand-in for Vungle (an ad service, not served): takes consent calls.
package com.vungle.warren;

public class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    public static void updateConsentStatus(Consent consent, String consentMessageVersion) {
    }

    public static void updateCCPAStatus(Consent consent) {
    }
}
