package com.okta.oidc;

import android.content.Context;

import com.okta.oidc.clients.web.WebAuthClient;

/** Stand-in for the Okta client builder. */
public class Okta {
    public static class WebAuthBuilder {
        private OIDCConfig config;

        public WebAuthBuilder withConfig(OIDCConfig config) {
            this.config = config;
            return this;
        }

        /**
         * These three settings are ignored here; the Okta builder uses them.
         */
        public WebAuthBuilder withContext(Context context) {
            return this;
        }

        public WebAuthBuilder browserMatchAll(boolean matchAll) {
            return this;
        }

        public WebAuthBuilder withTabColor(int color) {
            return this;
        }

        public WebAuthClient create() {
            return new WebAuthClient(config);
        }
    }
}
