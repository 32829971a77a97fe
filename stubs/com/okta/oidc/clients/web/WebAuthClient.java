package com.okta.oidc.clients.web;

import android.app.Activity;
import android.content.Intent;

import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.OIDCConfig;
import com.okta.oidc.RequestCallback;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.util.AuthorizationException;

/**
 * Stand-in for the Okta browser sign-in (the sign-in service is not run here). signIn only starts
 * waiting; how it ends is chosen by a call of authorize, cancel or fail, which only a test makes.
 */
public class WebAuthClient {
    public static WebAuthClient lastCreated;
    public final OIDCConfig config;
    private final SessionClient sessionClient = new SessionClient();
    private ResultCallback<AuthorizationStatus, AuthorizationException> callback;
    private boolean signInStarted;

    public WebAuthClient(OIDCConfig config) {
        this.config = config;
        lastCreated = this;
    }

    public void registerCallback(ResultCallback<AuthorizationStatus, AuthorizationException> callback, Activity activity) {
        this.callback = callback;
    }

    /**
     * Opens no browser and ignores the payload; the Okta client starts browser sign-in here.
     */
    public void signIn(Activity activity, Object payload) {
        signInStarted = true;
    }

    public boolean isSignInStarted() {
        return signInStarted;
    }

    public void authorize() {
        sessionClient.setAuthenticated(true);
        callback.onSuccess(AuthorizationStatus.AUTHORIZED);
    }

    public void cancel() {
        callback.onCancel();
    }

    public void fail(int code, String description) {
        callback.onError(description, new AuthorizationException(code, "sign_in_error", description));
    }

    /**
     * Always succeeds at once with 0 here.
     */
    public void signOut(Activity activity, RequestCallback<Integer, AuthorizationException> signOutCallback) {
        sessionClient.setAuthenticated(false);
        signOutCallback.onSuccess(0);
    }

    /**
     * Empty here; the Okta client reads the browser's result through this.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
