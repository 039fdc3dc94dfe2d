/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): a rewarded ad request. */
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
}
