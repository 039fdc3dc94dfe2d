/*
 * Defines the contract for full-screen ads: set a listener, load, check isReady, then show, and
 * destroy when done. Outcomes arrive through InterstitialListener as a load success or failure, a
 * show failure, or a reward result. InterstitialType names each source by a key prefix.
 */
package ads;

public interface InterstitialAd {
    String getKey();

    void setListener(InterstitialListener listener);

    void load();

    boolean isReady();

    void show();

    void destroy();

    /**
     * Error codes are the ad SDK's own codes, or -1 from the shown adapters for local failures
     * such as showing with nothing loaded.
     */
    interface InterstitialListener {
        void onLoaded(InterstitialAd ad);
        void onLoadFailed(InterstitialAd ad, int errorCode, String errorMsg);
        void onShowFailed(InterstitialAd ad, int errorCode, String errorMsg);

        /**
         * The shown adapters call this when a shown ad is dismissed, passing true only if the user
         * earned the reward during that showing.
         */
        void onRewarded(InterstitialAd ad, Boolean rewarded);
    }

    enum InterstitialType {
        NONE("NONE"),
        AM_INTERSTITIAL("AM_INTERSTITIAL_UNIT_ID"),
        AM_REWARDED("AM_REWARDED_UNIT_ID"),
        AM_REWARDED_INTERSTITIAL("AM_REWARDED_INTERSTITIAL_UNIT_ID"),
        MP_INTERSTITIAL("MP_INTERSTITIAL_UNIT_ID"),
        IM_INTERSTITIAL("IM_INTERSTITIAL_PLACEMENT_ID"),
        IM_REWARDED("IM_REWARDED_PLACEMENT_ID"),
        AL_INTERSTITIAL("AL_INTERSTITIAL_ZONE_ID"),
        AL_REWARDED("AL_REWARDED_ZONE_ID"),
        PG_INTERSTITIAL("PG_INTERSTITIAL_PLACEMENT_ID"),
        PG_REWARDED("PG_REWARDED_PLACEMENT_ID"),
        HW_INTERSTITIAL("HW_INTERSTITIAL_UNIT_ID"),
        HW_REWARDED("HW_REWARDED_UNIT_ID");

        public final String key;

        InterstitialType(String key) {
            this.key = key;
        }

        /**
         * Returns a new array holding all 13 constants in declaration order.
         */
        public static InterstitialType[] allTypes() {
            return new InterstitialType[] {
                    NONE,
                    AM_INTERSTITIAL, AM_REWARDED, AM_REWARDED_INTERSTITIAL,
                    MP_INTERSTITIAL,
                    IM_INTERSTITIAL,IM_REWARDED,
                    AL_INTERSTITIAL, AL_REWARDED,
                    PG_INTERSTITIAL, PG_REWARDED,
                    HW_INTERSTITIAL, HW_REWARDED,
            };
        }

        /**
         * Matches by prefix in declaration order, as BannerType.fromKey does. A null key throws
         * NullPointerException, and a key with no matching prefix throws IllegalArgumentException.
         * AM_REWARDED_UNIT_ID and AM_REWARDED_INTERSTITIAL_UNIT_ID are not prefixes of each other,
         * so AM_REWARDED_INTERSTITIAL_UNIT_ID resolves to AM_REWARDED_INTERSTITIAL.
         */
        public static InterstitialType fromKey(String key) {
            for (InterstitialType type : values()) {
                if (key.startsWith(type.key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown type " + key);
        }
    }
}
