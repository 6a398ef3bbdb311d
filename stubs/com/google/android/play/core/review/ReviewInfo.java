// Stand-in for the Play in-app review API (a Play Store service): a review flow for one package.
package com.google.android.play.core.review;

public final class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
