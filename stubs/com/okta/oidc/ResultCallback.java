package com.okta.oidc;

/** Stand-in for the Okta sign-in result callback. */
public interface ResultCallback<T, U extends Exception> {
    void onSuccess(T result);

    void onCancel();

    void onError(String error, U exception);
}
