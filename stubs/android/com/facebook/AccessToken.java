// Stand-in for the Facebook SDK's AccessToken: the signed-in user of the stand-in login
// (null until a login succeeds); only the members this app calls, plus what the login sets.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String userId;
    private final String userName;
    private final String userEmail;
    private final Set<String> permissions;

    public AccessToken(String userId, String userName, String userEmail, Collection<String> permissions) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }

    String getUserEmail() {
        return userEmail;
    }

    Set<String> getPermissions() {
        return permissions;
    }
}
