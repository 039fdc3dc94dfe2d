/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): SDK configuration.
 * The stand-in serves no ads that depend on the app id or consent, so it keeps neither. */
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    public static void setGDPRConsent(int consent) {
    }

    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
