package com.okta.oidc;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/** Stand-in for the Okta client configuration, read from the app's JSON resource. */
public class OIDCConfig {
    public final String clientId;
    public final String redirectUri;
    public final String discoveryUri;

    OIDCConfig(String clientId, String redirectUri, String discoveryUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.discoveryUri = discoveryUri;
    }

    public static class Builder {
        private JSONObject json = new JSONObject();

        public Builder withJsonFile(Context context, int rawId) {
            try (InputStream in = context.getResources().openRawResource(rawId);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            } catch (Exception e) {
                throw new IllegalArgumentException("unreadable Okta configuration", e);
            }
            return this;
        }

        public OIDCConfig create() {
            // Only three keys are read here; the Okta config also reads scopes and
            // end_session_redirect_uri.
            return new OIDCConfig(json.optString("client_id"), json.optString("redirect_uri"), json.optString("discovery_uri"));
        }
    }
}
