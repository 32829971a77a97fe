package com.okta.oidc.util;

/** Stand-in for the Okta error: its code, error and description. */
public class AuthorizationException extends Exception {
    public final int code;
    public final String error;
    public final String errorDescription;

    public AuthorizationException(int code, String error, String errorDescription) {
        super(errorDescription);
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
    }
}
