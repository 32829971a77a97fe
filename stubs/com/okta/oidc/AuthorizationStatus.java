package com.okta.oidc;

/** Stand-in for the Okta sign-in outcome (the sign-in service is not run here). */
public enum AuthorizationStatus {
    AUTHORIZED, SIGNED_OUT, CANCELED, ERROR, EMAIL_VERIFICATION_AUTHENTICATED, EMAIL_VERIFICATION_UNAUTHENTICATED
}
