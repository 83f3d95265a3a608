/*
 * Stand-in for the Google Play licensing client and its licence server, which can't be had here.
 * Like a licence server that does not know this build, it always refuses: checkAccess answers
 * dontAllow on the main thread, once the caller's current message (such as onCreate) has returned.
 * It makes and reads no key, and nothing lets the check pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reason 0 is sent here, whereas the library's checker reports a Policy code such
                // as NOT_LICENSED.
                callback.dontAllow(0);
            }
        });
    }

    /** Drops an answer that has not been delivered yet. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
