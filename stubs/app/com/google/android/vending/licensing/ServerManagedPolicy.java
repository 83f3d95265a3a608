/*
 * Stand-in for the Google Play licensing client: the policy that LicenseChecker is built with.
 * The stand-in server always refuses, so there is no response for it to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
