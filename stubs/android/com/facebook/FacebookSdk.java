// Stand-in for the Facebook SDK's FacebookSdk: only the member this app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {}

    public static void sdkInitialize(Context applicationContext) {
        // Nothing to set up: the stand-in login reads its user from the stubs settings file.
    }
}
