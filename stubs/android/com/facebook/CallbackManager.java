// Stand-in for the Facebook SDK's CallbackManager: only the members this app calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * The stand-in login opens no Facebook screen (LoginButton answers its callback directly), so
     * no activity result is ever Facebook's: always false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
