// Stand-in for Google's User Messaging Platform (a consent service, not served).
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * The under-age flag is ignored here.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
