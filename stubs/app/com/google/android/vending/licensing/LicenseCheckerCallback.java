/*
 * Stand-in for the Google Play licensing client, which no registry serves: only the callback
 * members that MainActivity implements.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
