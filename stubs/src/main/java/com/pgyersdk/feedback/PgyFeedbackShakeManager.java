// Stand-in for the Pgyer SDK's shake-to-feedback (com.pgyersdk.feedback.PgyFeedbackShakeManager):
// reports nothing.
package com.pgyersdk.feedback;

import android.app.Activity;

public class PgyFeedbackShakeManager {

    public static void setShakingThreshold(int threshold) {
    }

    public static void register(Activity activity) {
    }

    public static void unregister() {
    }
}
