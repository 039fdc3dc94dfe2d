/*
 * Holds four endpoint settings, an API host, a CDN host, a track URL prefix and a country code,
 * and builds HTTPS request URLs from them with the shared baseQuery appended. They can be loaded
 * from SharedPreferences, a map or a Parcel, and saved back to preferences. Each builder returns
 * null when a field it needs is null. Parcels carry a version so older layouts can still be read,
 * and equals and hashCode compare the four fields so equal settings match.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

// TODO P3 Move it to core? Create api module?
/**
 * Helper class to build media urls
 */
public class MediaHelper implements Parcelable {

    /**
     * Built once at class initialization, so the language is the default locale at that moment and
     * later locale changes do not show up here.
     */
    @SuppressLint("ConstantLocale")
    public static final String baseQuery =
            "platform=android" +
            "&sdk=" + Build.VERSION.SDK_INT + // TODO remove
            "&app=823" +
            "&language=" + Locale.getDefault().getLanguage() + // TODO move to media request
            "";

    /// KEYS
    ///
    private static final String KEY_API_DOMAIN =
            "com.renvezo.radiobox.player.MediaHelper.KEY_API_DOMAIN";
    /**
     * The prefs constructor and saveToPreferences use the same keys. Renaming one leaves values
     * already stored under the old name unread.
     */
    private static final String KEY_CDN_DOMAIN =
            "com.renvezo.radiobox.player.MediaHelper.KEY_CDN_DOMAIN";
    private static final String KEY_TRACK_URL =
            "com.renvezo.radiobox.player.MediaHelper.KEY_TRACK_URL";
    private static final String KEY_COUNTRY_CODE =
            "com.renvezo.radiobox.player.MediaHelper.KEY_COUNTRY_CODE";

    // TODO remove public or use getters
    public String apiDomain;
    public String cdnDomain;
    public String trackUrl;
    public String countryCode;

    /**
     * Missing keys give null, which makes the builders that need that field return null.
     */
    public MediaHelper(SharedPreferences prefs) {

        apiDomain = prefs
                .getString(
                        KEY_API_DOMAIN, null);
        cdnDomain = prefs
                .getString(
                        KEY_CDN_DOMAIN, null);

        trackUrl = prefs
                .getString(
                        KEY_TRACK_URL, null);
        countryCode = prefs
                .getString(
                        KEY_COUNTRY_CODE, null);
    }

    /**
     * A missing key gives null. A value that is not a String throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    public MediaHelper(Map<String, Object> map) {

        
        apiDomain = (String)map.get("apiDomain");

        cdnDomain = (String)map.get("cdnDomain");

        trackUrl = (String)map.get("trackUrl");
        countryCode = (String)map.get("countryCode");
    }

    /// Parcelable
    ///--------------------------------------

    private static final int VERSION =  2;

    /**
     * Must read in the order writeToParcel writes. Version 0 reads three strings, skips one and
     * leaves countryCode null. Version 1 reads the skipped slot's successor as countryCode.
     * Version 2 reads four strings with nothing skipped.
     */
    private MediaHelper(Parcel in) {

        int version = in.readInt();

        apiDomain   = in.readString();
        cdnDomain   = in.readString();
        trackUrl    = in.readString();

        if (version < 2) {
            in.readString(); // skipped in version < 2
        }
        if (version >= 1) {
            countryCode    = in.readString();
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The version int comes first so the Parcel constructor can pick the layout before reading
        // the strings.
        dest.writeInt(VERSION);

        dest.writeString(apiDomain);
        dest.writeString(cdnDomain);
        dest.writeString(trackUrl);
        dest.writeString(countryCode);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MediaHelper> CREATOR
            = new Parcelable.Creator<MediaHelper>() {

        public MediaHelper createFromParcel(Parcel in) {

            return new MediaHelper(in);
        }

        public MediaHelper[] newArray(int size) {

            return new MediaHelper[size];
        }
    };

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {

        // super.equals is the identity check, a shortcut for the same instance.
        if (super.equals(obj))
            return true;
        if (! (obj instanceof MediaHelper))
            return false;

        MediaHelper mh = (MediaHelper) obj;
        // TextUtils.equals treats two nulls as equal, so unset fields match.
        return (TextUtils.equals(apiDomain, mh.apiDomain) &&
                TextUtils.equals(cdnDomain, mh.cdnDomain) &&
                TextUtils.equals(trackUrl, mh.trackUrl) &&
                TextUtils.equals(countryCode, mh.countryCode));
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields equals compares, so equal objects hash alike.
        return Objects.hash(apiDomain, cdnDomain, trackUrl, countryCode);
    }

    /// URL BUILDERS
    ///---------------------------------

    public String buildStationUrl(final int stationId) {

        if (apiDomain == null)
            return null;
        // The station id becomes a path segment, and baseQuery follows the "?".
        return "https://" + apiDomain + "/json/station/" + stationId + "?" + baseQuery;
    }

    public String buildStationsByIdUrl(final int[] ids) {

        if (apiDomain == null)
            return null;
        // The ids go into the query, joined with the "," separator, ahead of baseQuery.
        return "https://" + apiDomain + "/json/stations-by-id?ids=" +
                ArrayUtils.join(",", ids) +
                "&" + baseQuery;
    }

    public String buildLogoUrl(final Station station) {

        if (cdnDomain == null)
            return null;
        // The last decimal digit of the id picks a folder. Id 1234 with logoVersion 3 gives
        // /img/logo/4/1234.v3.png, and with logoVersion 0 gives /img/logo/4/1234.png. station must
        // be non-null.
        return "https://" + cdnDomain + "/img/logo/" +
                station.id % 10 + '/' + station.id + (station.logoVersion > 0 ? ".v" + station.logoVersion : "") +
                ".png";
    }

    public String buildPingUrl(final int stationId) {

        if (apiDomain == null)
            return null;
        return "https://" + apiDomain + "/ping/byid?rid=" + stationId + "&" + baseQuery;
    }

    // TODO fix query
    public String buildSearchUrl(final String query, final int maxResult) {

        if (apiDomain == null)
            return null;

        // TODO test escaping
        try {
            // A null countryCode leaves "country=" empty. A null or empty query leaves out q.
            // Otherwise the query is form-encoded, so spaces become "+". req-size is fixed at 1
            // and maxResult becomes size.
            return "https://" + apiDomain + "/json/search?req-size=1&country=" + (countryCode != null ? countryCode : "") +
                    "&size=" + maxResult +
                    (TextUtils.isEmpty(query) ? "" :
                            "&q=" + URLEncoder.encode(query, "UTF-8")) +
                    '&' + baseQuery;

        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 is unsupported, and every Java platform must support it.
            return null;
        }
    }

    public String buildCountryUrl(final int size) {

        // Needs both apiDomain and countryCode. The country is a path segment and the size goes in
        // the query.
        if (apiDomain == null || countryCode == null)
            return null;
        return "https://" + apiDomain + "/json/" + countryCode +
                '/' + "?size=" + size + "&" + baseQuery;
    }

    public String buildPlayUrl(final int stationId) {

        if (apiDomain == null)
            return null;
        return "https://" + apiDomain + "/json/station/" +
                stationId + "/play?" + baseQuery;
    }

    public String buildTrackUrl(final int stationId) {

        // The id is appended straight after trackUrl with no separator, so the stored prefix must
        // end where the id belongs.
        if (trackUrl == null)
            return null;
        return trackUrl + stationId;
    }

    public void copyFrom(MediaHelper mediaHelper) {

        // Overwrites all four fields from a non-null source, after which equals holds between the
        // two.
        apiDomain      = mediaHelper.apiDomain;
        cdnDomain      = mediaHelper.cdnDomain;

        trackUrl       = mediaHelper.trackUrl;
        countryCode    = mediaHelper.countryCode;
    }

    /** Save prefs changes with apply() */
    public void saveToPreferences(SharedPreferences prefs) {

        // apply() writes asynchronously. putString with a null value removes the key, so a null
        // field reads back as null in the prefs constructor.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
                KEY_API_DOMAIN, apiDomain);
        editor.putString(
                KEY_CDN_DOMAIN, cdnDomain);

        editor.putString(
                KEY_TRACK_URL, trackUrl);
        editor.putString(
                KEY_COUNTRY_CODE, countryCode);
        editor.apply();
    }
}
