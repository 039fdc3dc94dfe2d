/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): the reward a rewarded ad grants. */
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {
}
