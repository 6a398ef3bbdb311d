// Stand-in for the Play in-app review API (a Play Store service, not run here): the flow is the
// app's store page, opened from the given activity; results come as real play-services Tasks.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        String packageName = context.getPackageName();
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo(packageName));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                try {
                    // Opens the store page instead of the real in-app review dialog; a failed
                    // start gives a failed Task.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + reviewInfo.packageName)));
                    return Tasks.forResult(null);
                } catch (RuntimeException e) {
                    return Tasks.forException(e);
                }
            }
        };
    }
}
