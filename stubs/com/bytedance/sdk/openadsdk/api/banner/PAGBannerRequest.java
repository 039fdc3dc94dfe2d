/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): a banner request for one size. */
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {
    private final PAGBannerSize size;

    public PAGBannerRequest(PAGBannerSize size) {
        this.size = size;
    }

    PAGBannerSize getSize() {
        return size;
    }
}
