// Stand-in for the Facebook SDK's LoginManager: signs in the user named in the stubs settings
// file (stubs/facebook.properties, or the file named by -Dstubs.facebook), or cancels if none.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class LoginManager {

    private static final String SETTINGS_PROPERTY = "stubs.facebook";
    private static final String DEFAULT_SETTINGS_FILE = "stubs/facebook.properties";

    private static final LoginManager INSTANCE = new LoginManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Used by LoginButton. The outcome reaches the callback on the main thread, after the click
     * that asked for it, as a real login answers once its screen closes.
     */
    public void logInWithReadPermissions(Collection<String> permissions, final FacebookCallback<LoginResult> callback) {
        final Set<String> granted = new LinkedHashSet<>(permissions);
        granted.add("public_profile");
        Properties settings;
        try {
            settings = readSettings();
        } catch (IOException e) {
            final FacebookException error = new FacebookException("cannot read the Facebook stand-in settings: " + e);
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onError(error);
                }
            });
            return;
        }
        String userId = settings.getProperty("user.id", "").trim();
        if (userId.isEmpty()) {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onCancel();
                }
            });
            return;
        }
        final AccessToken token = new AccessToken(userId,
                settings.getProperty("user.name", "").trim(),
                settings.getProperty("user.email", "").trim(),
                granted);
        mainHandler.post(() -> {
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    // A missing default file names no user; a file named by the system property must exist.
    private static Properties readSettings() throws IOException {
        Properties settings = new Properties();
        String path = System.getProperty(SETTINGS_PROPERTY);
        File file = new File(path != null && !path.isEmpty() ? path : DEFAULT_SETTINGS_FILE);
        if (path == null && !file.isFile()) {
            return settings;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        return settings;
    }
}
