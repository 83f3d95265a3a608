/*
 * Stand-in for the Google Play licensing client: the obfuscator that ServerManagedPolicy is built
 * with. It makes no key; the stand-in server always refuses, so there is nothing to store.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
