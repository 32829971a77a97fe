package com.okta.oidc.clients.sessions;

/** Stand-in for the Okta session: whether a sign-in is held. */
public class SessionClient {
    private boolean authenticated;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
