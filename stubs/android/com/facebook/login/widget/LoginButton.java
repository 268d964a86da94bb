// Stand-in for the Facebook SDK's LoginButton: a button that logs in through the LoginManager
// stand-in, or logs out when a user is signed in; only the members this app calls.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private final List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(v -> onClickLoginButton());
        updateText();
    }

    public void setFragment(Fragment fragment) {
        // The stand-in login opens no screen, so no fragment has to receive its result.
    }

    public void setReadPermissions(String... permissions) {
        readPermissions.clear();
        readPermissions.addAll(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void onClickLoginButton() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            updateText();
            return;
        }
        final FacebookCallback<LoginResult> appCallback = callback;
        LoginManager.getInstance().logInWithReadPermissions(readPermissions, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                updateText();
                if (appCallback != null) {
                    appCallback.onSuccess(result);
                }
            }

            @Override
            public void onCancel() {
                if (appCallback != null) {
                    appCallback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (appCallback != null) {
                    appCallback.onError(error);
                }
            }
        });
    }

    private void updateText() {
        setText(AccessToken.getCurrentAccessToken() != null ? "Sair" : "Continuar com o Facebook");
    }
}
