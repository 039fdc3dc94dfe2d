/*
 * Defines the contract every banner source follows: the caller gives it a container and a
 * listener, calls load, and later calls destroy. Results come back through BannerListener as a
 * loaded size or as an error code and message. BannerType names each banner source by a key
 * string, and noOpBanner is one shared instance that does nothing and reports NONE's key.
 */
package ads;

import android.view.ViewGroup;

public interface BannerAd {
    String getKey();

    void setContainer(ViewGroup container);

    void setListener(BannerListener listener);

    void load();

    void destroy();

    /**
     * Shared do-nothing banner whose key is NONE's key.
     */
    NoOpBanner noOpBanner = new NoOpBanner();
    /**
     * Every method is empty, so a listener set on it is never called and load never reports a
     * result.
     */
    class NoOpBanner implements BannerAd {
        @Override
        public String getKey() {
            return BannerType.NONE.key;
        }

        @Override
        public void setContainer(ViewGroup container) {

        }

        @Override
        public void setListener(BannerListener listener) {

        }

        @Override
        public void load() {

        }

        @Override
        public void destroy() {

        }
    };

    interface BannerListener {
        /**
         * The shown implementations pass sizes in dp, or -1 for a dimension they did not fix;
         * InMobiBannerAd always reports 300 by 250.
         */
        void onLoaded(BannerAd ad, int width, int height);
        void onLoadFailed(BannerAd ad, int errorCode, String errorMsg);
    }


    enum BannerType {
        NONE("NONE"),
        CITATIS_BANNER("CITATIS_BANNER"),
        AM_BANNER("AM_BANNER_UNIT_ID"),
        AM_NATIVE2("AM_NATIVE2_UNIT_ID"),
        AM_ADAPTIVE("AM_ADAPTIVE_UNIT_ID"),
        FB_BANNER("FB_BANNER_PLACEMENT_ID"),
        FB_NATIVE("FB_NATIVE_PLACEMENT_ID"),
        MP_BANNER("MP_BANNER_UNIT_ID"),
        MP_NATIVE("MP_NATIVE_UNIT_ID"),
        IM_BANNER("IM_BANNER_PLACEMENT_ID"),
        IM_NATIVE("IM_NATIVE_PLACEMENT_ID"),
        TB_WIDGET("TB_WIDGET_PLACEMENT_ID"),
        HW_BANNER("HW_BANNER_UNIT_ID"),
        HW_NATIVE("HW_NATIVE_UNIT_ID"),
        AL_BANNER("AL_BANNER_ZONE_ID"),
        AL_MREC("AL_MREC"),
        PG_BANNER_300_250("PG_BANNER_300_250_PLACEMENT_ID"),
        PG_BANNER_320_50("PG_BANNER_320_50_PLACEMENT_ID");

        /**
         * This is the prefix fromKey matches against. No declared key is a prefix of another, so
         * at most one type can match a given key: FB_BANNER_PLACEMENT_ID_2 resolves only to
         * FB_BANNER.
         */
        public final String key;

        BannerType(String key) {
            this.key = key;
        }

        /**
         * Builds a new array on each call, holding all 18 constants in declaration order, the same
         * contents values() returns.
         */
        public static BannerType[] allTypes() {
            return new BannerType[] {
                    NONE, CITATIS_BANNER,
                    AM_BANNER, AM_NATIVE2, AM_ADAPTIVE,
                    FB_BANNER, FB_NATIVE,
                    MP_BANNER, MP_NATIVE,
                    IM_BANNER, IM_NATIVE,
                    TB_WIDGET,
                    HW_BANNER, HW_NATIVE,
                    AL_BANNER, AL_MREC,
                    PG_BANNER_300_250, PG_BANNER_320_50,
            };
        }

        /**
         * Matches by prefix, in declaration order, so a key may carry a suffix after the prefix. A
         * key starting with "NONE" matches NONE first, and a null key throws NullPointerException.
         */
        public static BannerType fromKey(String key) {
            for (BannerType type : values()) {
                if (key.startsWith(type.key)) {
                    return type;
                }
            }
            // Reached when no declared key is a prefix of the input, for example AM_MREC_UNIT_ID.
            throw new IllegalArgumentException("Unknown type " + key);
        }
    }
}
