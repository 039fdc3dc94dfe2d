/*
 * Holds the app-wide state of the radio client: server domains, tokens, location, starred-list and
 * interstitial bookkeeping kept in default SharedPreferences, an in-memory country table, and a
 * lazily created remote-config object. onCreate restores most fields from preferences, then loads
 * countries, the image loader and analytics in that order. Most setters write back through
 * apply(), so the field and its preference key stay in step. The URL builders join apiDomain,
 * cdnDomain or trackUrl with the static commonParams and the optional token parameters, and return
 * null until discovery has stored a domain. The consent methods read IAB TCF values from the same
 * preferences to configure analytics and the ad SDKs, and initialize those SDKs only on the first
 * applyConsent().
 */
package com.renvezo.radiobox;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import c.c.b.b.b.e.a2;

import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.h;
import com.inmobi.sdk.InMobiSdk;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication {
    public static final int defaultMode = 0;

    /**
     * Query string shared by nearly every API URL, built once per process from the SDK level and
     * the default locale's language.
     */
    private static final String commonParams;

    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;

    private String cdnDomain;
    private String apiDomain;
    private String trackUrl;
    private String radioBoxToken;
    private String pairToken;

    /**
     * Nullable so that an unset value can be told apart from a stored one; onCreate fills it only
     * when its preference key exists.
     */
    private Integer playerLoopCount;
    private Boolean disableOkHttp;

    /**
     * Current list mode; setListMode records a timestamp only for mode 4.
     */
    private int listMode = 1;

    /**
     * Selected location ids; 0 means unset, and regionId and cityId keys are removed from
     * preferences when not positive.
     */
    private int countryId;
    private int regionId;
    private int cityId;
    private int starredCount;
    private int interstitialCount;
    /**
     * Country id to ISO code and continent, refilled from the content provider by loadCountries;
     * concurrent maps because they are cleared and refilled in place while other callers read
     * them.
     */
    private final Map<Integer, String> countryCodes = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> countryContinents = new ConcurrentHashMap<>();

    private boolean noAd;
    private boolean alwaysOpenExternal;

    /**
     * Server-side time of the last starred-list change, in seconds, sent as the updated parameter
     * of getFavoritesUrl.
     */
    private long starredUpdated;
    /**
     * Server clock minus device clock, in seconds.
     */
    private long serverTimeDiff;
    /**
     * Wall-clock millis that gate shouldUpdateStarred.
     */
    private long starredUpdateTime;
    /**
     * Millis of the most recent counted interstitial, paired with interstitialCount to form a
     * sliding window.
     */
    private long interstitialTime;

    private com.google.firebase.remoteconfig.l remoteConfig;
    /**
     * Kept in memory only; it is never written to preferences, so it starts at 0 in each process.
     */
    private int sessionCounter;
    // true until the first applyConsent() has initialized the SDKs
    private boolean firstConsent = true;

    static {
        // Example: SDK 30 with language "en" yields "platform=android&sdk=30&app=305&language=en";
        // an empty language drops the last parameter.
        String strLang = Locale.getDefault().getLanguage();
        commonParams =
                "platform=android&sdk=" + Build.VERSION.SDK_INT +
                        "&app=" + 305 +
                        (TextUtils.isEmpty(strLang) ? "" : ("&language="  + strLang));
    }

    public interface ConsentListener {

    }

    /**
     * Returns the cached instance once one has been built. On failure it caches nothing, so the
     * next call tries again.
     */
    private com.google.firebase.remoteconfig.l getRemoteConfig() {
        com.google.firebase.remoteconfig.l remoteConfig = this.remoteConfig;
        if (remoteConfig != null) {
            return remoteConfig;
        }

        // Returns null when h.h() is empty, and every remote getter then falls back to its
        // default: false, 0 or "".
        if (h.h().isEmpty()) {
            Log.e("Application", "FirebaseApp is empty when FirebaseRemoteConfig.getInstance");
            return null;
        }

        com.google.firebase.remoteconfig.l config;
        try {
            config = com.google.firebase.remoteconfig.l.e();
        } catch (Throwable t) {
            Log.e("Application", "FirebaseRemoteConfig.getInstance", t);
            return null;
        }

        // The builder is given 7200 and applied, and R.xml.constant is passed to n() with a
        // FetchListener attached, before the instance is cached, so later callers get a configured
        // object.
        com.google.firebase.remoteconfig.r.b_2 builder = new com.google.firebase.remoteconfig.r.b_2();
        builder.e(7200L);
        config.m(builder.c());
        config.n(R.xml.constant).b(new FetchListener(this));
        this.remoteConfig = config;
        return config;
    }

    /**
     * Does nothing when no remote-config instance can be built. Otherwise it posts a FetchRunnable
     * for it on the main looper, one second later.
     */
    public void fetchConfig() {
        Log.v("Application", "fetchConfig: " + "postDelayed fetch()");
        com.google.firebase.remoteconfig.l remoteConfig = getRemoteConfig();
        if (remoteConfig == null) {
            return;
        }
        new Handler(getMainLooper()).postDelayed(new FetchRunnable(remoteConfig), 1000L);
    }

    public boolean isAlwaysOpenExternal() {
        return alwaysOpenExternal;
    }

    /**
     * Used as the ImageLoader default: a sync icon while loading, a problem icon on failure or
     * empty URI, memory and disk caching, and a 5 ms delay before loading.
     */
    private DisplayImageOptions buildDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_sync_grey);
        builder.showImageOnFail(R.drawable.ic_sync_problem_grey);
        builder.showImageForEmptyUri(R.drawable.ic_sync_problem_grey);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.delayBeforeLoading(5);
        return builder.build();
    }

    /**
     * Builds the token query parameter with a caller-chosen leading delimiter, URL-encoding the
     * value. It returns "" when there is no token, so callers can always concatenate the result.
     */
    private String tokenParam(char firstDelimiter) {
        try {
            String radioBoxToken = this.radioBoxToken;
            if (!TextUtils.isEmpty(radioBoxToken)) {
                return firstDelimiter + "token=" + URLEncoder.encode(radioBoxToken, "UTF-8");
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return "";
    }

    /**
     * Same pattern as tokenParam, for the pair token.
     */
    private String pairTokenParam(char firstDelimiter) {
        try {
            if (!TextUtils.isEmpty(pairToken)) {
                return firstDelimiter + "pairToken=" + URLEncoder.encode(pairToken, "UTF-8");
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return "";
    }

    public String getGcmUpdateUrl() {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/updategcm/";
    }

    public String getStationsListUrl(String code, long lastUpdate, int limit, boolean regions, boolean cities) {
        if (apiDomain == null) {
            return null;
        }
        String limitParam = "", regionsParam = "", citiesParam = "";
        if (limit > 0) {
            limitParam = "&size=" + limit;
        }
        if (regions) {
            regionsParam = "&regions=1";
        }
        if (cities) {
            citiesParam = "&cities=1";
        }
        return "https://" + apiDomain + "/json/" + code + "/?lastUpdate=" + lastUpdate + limitParam + regionsParam + citiesParam + "&" + commonParams;
    }

    public String getStationsUpdateUrl(String code, long lastUpdate) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/" + code + "/update?lastUpdate=" + lastUpdate + '&' + commonParams + tokenParam('&');
    }

    public String getFavoritesUrl() {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/favorites?updated=" + starredUpdated + '&' + commonParams + tokenParam('&') + pairTokenParam('&');
    }

    public String getJsonUrl(String verticalPath, String resource) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/" + verticalPath + '/' + resource + '?' + commonParams + tokenParam('&');
    }

    /**
     * Unlike the other builders it does not depend on apiDomain, since discovery is what supplies
     * that domain. The base comes from remote config and is "" when config is unavailable.
     */
    public String getDiscoveryUrl() {
        return getRemoteString("SERVICE_DISCOVERY_URL", null) + "?countryInfo=1&genres=1&" + commonParams + tokenParam('&') + pairTokenParam('&');
    }

    public String getStationUrl(int stationId) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/station/" + stationId + '?' + commonParams + tokenParam('&');
    }

    public String getRegionalsUrl(int stationId) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/station/" + stationId + "/regionals?" + commonParams + tokenParam('&');
    }

    public String getSubstationsUrl(int stationId) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/station/" + stationId + "/substations?" + commonParams + tokenParam('&');
    }

    /**
     * The h parameter is the remote PLAYLIST_TTL_HOUR value truncated to int, and 0 when remote
     * config is unavailable.
     */
    public String getPlaylistUrl(Station station) {
        if (apiDomain == null) {
            return null;
        }
        int playlistTimeToLive = (int) getRemoteNumber("PLAYLIST_TTL_HOUR", null);
        return "https://" + apiDomain + "/json/" + station.country +
                "/" + station.alias + "/playlist?h=" + playlistTimeToLive + "&" + commonParams + tokenParam('&');
    }

    public String getPlayUrl(Station station) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/" + station.country + "/" + station.alias + "/play" + '?' + commonParams + tokenParam('&') + pairTokenParam('&');
    }

    public String getExternalUrl(Station station) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/" + station.country + "/" + station.alias + "/external" + '?' + commonParams + tokenParam('&') + pairTokenParam('&');
    }

    /**
     * Returns null when the API domain is unknown or when no country code resolves (countryId 0 or
     * countries not loaded), because the search is always scoped to a country.
     */
    public String getSearchUrl(String s, boolean countryOnly) {
        if (apiDomain == null) {
            return null;
        }
        String country = getCountryCode();
        if (country == null) {
            return null;
        }
        try {
            String query = "q=" + URLEncoder.encode(s, "UTF-8") + "&country=" + country;
            // LIST_SEARCH_SIZE of 0 or less adds no size parameter.
            int limit = (int) getRemoteNumber("LIST_SEARCH_SIZE", null);
            if (limit > 0) {
                query += "&size=" + limit;
            }
            if (countryOnly) {
                query += "&only-country=1";
            }
            return "https://" + apiDomain + "/json/search/?" + query + "&" + commonParams + tokenParam('&') + pairTokenParam('&');
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * The HTTP verb travels as a query parameter: POST to star the station, DELETE to unstar it.
     */
    public String getFavoriteUrl(int stationId, boolean starred) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/json/favorites/" + stationId + "?method=" + (starred ? "POST" : "DELETE") + '&' + commonParams + tokenParam('&') + pairTokenParam('&');
    }

    /**
     * Appends "country.alias" straight onto the stored track URL with no separator added.
     */
    public String getTrackUrl(Station station) {
        return trackUrl == null ? null :
                trackUrl + station.country + "." + station.alias;
    }

    /**
     * Carries only the token parameters, not commonParams; with neither token set the URL ends in
     * '?'.
     */
    public String getPingUrl(Station station) {
        return apiDomain == null ? null :
                "https://" + apiDomain + "/ping/" + station.country + "." + station.alias + '?' + tokenParam('&') + pairTokenParam('&');
    }

    /**
     * registrationId must be non-null because URLEncoder.encode is called on it. The device name
     * and model are added only when present, and the code parameter comes before the device
     * parameters.
     */
    public String getConnectUrl(String registrationId, int oldVersion) {
        if (apiDomain == null) {
            return null;
        }
        String params = "&code=" + oldVersion;
        try {
            params += "&deviceId=" + URLEncoder.encode(registrationId, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        // device_name is read from system settings and may be missing, in which case the name
        // parameter is left out.
        String deviceName = Settings.System.getString(getContentResolver(), "device_name");
        if (!TextUtils.isEmpty(deviceName)) {
            try {
                params += "&name=" + URLEncoder.encode(deviceName, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        String deviceModel = Build.MODEL;
        if (!TextUtils.isEmpty(deviceModel)) {
            try {
                params += "&model=" + URLEncoder.encode(deviceModel, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return "https://" + apiDomain + "/json/connect?" + commonParams + tokenParam('&') +
                pairTokenParam('&') + params;
    }

    public int getStarredCount() {
        return starredCount;
    }

    /**
     * Skips the preference write when the count is unchanged.
     */
    public void setStarredCount(int starredCount) {
        if (this.starredCount == starredCount) {
            return;
        }
        this.starredCount = starredCount;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.renvezo.radiobox.Application.KEY_STARRED_COUNT", this.starredCount);
        editor.apply();
    }

    public long getStarredUpdated() {
        return starredUpdated;
    }

    /**
     * Both values are in seconds. Example: server 1000 with device time 990 stores serverTimeDiff
     * 10. With favorites 0, starredUpdated becomes the previous diff plus device seconds, which is
     * an estimate of server time. The diff is updated after that, so that estimate uses the old
     * diff.
     */
    public void updateServerTime(long favorites, long server) {
        long nowSec = System.currentTimeMillis() / 1000;
        if (favorites > 0) {
            starredUpdated = favorites;
        } else {
            starredUpdated = serverTimeDiff + nowSec;
        }
        if (server > 0) {
            serverTimeDiff = server - nowSec;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("com.renvezo.radiobox.Application.KEY_STARRED_UPDATED", starredUpdated);
        editor.putLong("com.renvezo.radiobox.Application.KEY_SERVER_TIME_DIFF", serverTimeDiff);
        editor.apply();
    }

    /**
     * Returns false without a pair token. With setUpdateTime, a positive answer moves
     * starredUpdateTime to now minus 240000 ms. A call at now+60001 ms then compares it against
     * now-239999 and succeeds again. This value is not persisted; markStarredUpdateTime persists
     * the real success time.
     */
    public boolean shouldUpdateStarred(boolean setUpdateTime) {
        // starred list is refreshed at most every 5 minutes
        boolean should = hasPairToken() && starredUpdateTime < System.currentTimeMillis() - 300000L;
        if (should && setUpdateTime) {
            // allow the next attempt one minute from now
            starredUpdateTime = System.currentTimeMillis() - 300000L + 60000L;
        }
        return should;
    }

    public void markStarredUpdateTime() {
        starredUpdateTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("com.renvezo.radiobox.Application.KEY_STARRED_UPDATE_TIME", starredUpdateTime);
        editor.apply();
    }

    /**
     * Only keys present in the bundle overwrite the stored domains. A missing pairToken clears any
     * existing one. The time and version 1 written here are what scheduleDiscoveryUpdate checks.
     */
    public void storeDiscoveryResult(Bundle keyValues) {
        SharedPreferences.Editor editor = prefs.edit();
        if (keyValues.containsKey("cdn")) {
            cdnDomain = keyValues.getString("cdn");
            editor.putString("com.renvezo.radiobox.Application.KEY_CDN_DOMAIN", cdnDomain);
        }
        if (keyValues.containsKey("api")) {
            apiDomain = keyValues.getString("api");
            editor.putString("com.renvezo.radiobox.Application.KEY_API_DOMAIN", apiDomain);
        }
        if (keyValues.containsKey("trackServer")) {
            trackUrl = keyValues.getString("trackServer");
            editor.putString("com.renvezo.radiobox.Application.KEY_TRACK_URL", trackUrl);
        }
        if (keyValues.containsKey("pairToken")) {
            pairToken = keyValues.getString("pairToken");
            editor.putString("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN", pairToken);
        } else if (!TextUtils.isEmpty(pairToken)) {
            pairToken = null;
            editor.remove("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN");
        }
        editor.putLong("com.renvezo.radiobox.Application.KEY_LAST_DISCOVERY", System.currentTimeMillis());
        editor.putInt("com.renvezo.radiobox.Application.KEY_DISCOVERY_VERSION", 1);
        editor.apply();
    }

    public boolean hasPairToken() {
        return !TextUtils.isEmpty(pairToken);
    }

    public String getLogoUrl(Station station) {
        if (cdnDomain == null) {
            return null;
        }
        String logoVersion = station.version > 0 ? ".v" + station.version : "";
        return "http://" + cdnDomain + "/img/logo/" + (station._id % 10) + "/" + station._id + logoVersion + ".png";
    }

    public int getListMode() {
        return listMode;
    }

    /**
     * Only mode 4 records a timestamp in preferences; the mode itself is not persisted.
     */
    public void setListMode(int listMode) {
        this.listMode = listMode;
        if (listMode == 4) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("com.renvezo.radiobox.Application.KEY_LAST_STATIONS_LIST", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Passing null removes the key, so onCreate leaves the field null on the next start.
     */
    public void setPlayerLoopCount(Integer playerLoopCount) {
        this.playerLoopCount = playerLoopCount;
        SharedPreferences.Editor editor = prefs.edit();
        if (playerLoopCount != null) {
            editor.putInt("com.renvezo.radiobox.Application.KEY_PLAYER_LOOP_COUNT", playerLoopCount);
        } else {
            editor.remove("com.renvezo.radiobox.Application.KEY_PLAYER_LOOP_COUNT");
        }
        editor.apply();
    }

    public Integer getPlayerLoopCount() {
        return playerLoopCount;
    }

    public void setDisableOkHttp(Boolean disableOkHttp) {
        this.disableOkHttp = disableOkHttp;
        SharedPreferences.Editor editor = prefs.edit();
        if (disableOkHttp != null) {
            editor.putBoolean("com.renvezo.radiobox.Application.KEY_DISABLE_OK_HTTP", disableOkHttp);
        } else {
            editor.remove("com.renvezo.radiobox.Application.KEY_DISABLE_OK_HTTP");
        }
        editor.apply();
    }

    public Boolean getDisableOkHttp() {
        return disableOkHttp;
    }

    /**
     * Returns false whenever isAdsDisabled() is true. Otherwise the count resets when the limit or
     * the period is not positive, or while under the limit. At or over the limit it allows a show
     * only once the last one is older than the period, or is in the future after a clock change.
     * Example: limit 3, period 600 s, count 3, last shown 5 minutes ago gives false; 11 minutes
     * ago gives true.
     */
    public boolean shouldShowInterstitial() {
        if (isAdsDisabled()) {
            return false;
        }
        int limit = (int) getRemoteNumber("AD_INTERSTITIAL_LIMIT", null);
        // The remote number is truncated to int first, then multiplied as a long to get
        // milliseconds.
        long period = (int) getRemoteNumber("AD_INTERSTITIAL_PERIOD", null) * 1000L;
        if (limit <= 0 || period <= 0 || interstitialCount < limit) {
            return true;
        }
        long now = System.currentTimeMillis();
        return interstitialTime < now - period || interstitialTime > now;
    }

    /**
     * Extends the current window when the previous interstitial lies within the period before now;
     * otherwise it starts a new window at 1. Either way the window is anchored at now.
     */
    public void countInterstitial() {
        long period = (int) getRemoteNumber("AD_INTERSTITIAL_PERIOD", null) * 1000L;
        long now = System.currentTimeMillis();
        if (interstitialTime >= now - period && interstitialTime <= now) {
            interstitialCount++;
        } else {
            interstitialCount = 1;
        }
        interstitialTime = now;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.renvezo.radiobox.Application.KEY_INTERSTITIAL_COUNT", interstitialCount);
        editor.putLong("com.renvezo.radiobox.Application.KEY_INTERSTITIAL_TIME", interstitialTime);
        editor.apply();
    }

    public String getCountryCode() {
        return countryId > 0 ? countryCodes.get(countryId) : null;
    }

    public int getCountryId() {
        return countryId;
    }

    /**
     * Returns 0 when the country is unset or has no loaded continent.
     */
    public int getCountryContinent() {
        return countryContinents.containsKey(countryId) ? countryContinents.get(countryId) : 0;
    }

    /**
     * countryISO must be non-null, since equals is called on it. "gb" is looked up as "uk". It
     * scans all loaded codes linearly and returns 0 when none match.
     */
    public int getCountryIdByCode(final String countryISO) {
        final String actualCountryISO;
        if ("gb".equals(countryISO)) {
            actualCountryISO = "uk";
        }
        else {
            actualCountryISO = countryISO;
        }

        int countryId = 0;
        for (Map.Entry<Integer, String> entry : countryCodes.entrySet()) {
            if (actualCountryISO.equals(entry.getValue())) {
                countryId = entry.getKey();
                break;
            }
        }
        return countryId;
    }

    /**
     * Builds a fresh inverted copy. If two ids share a code, whichever entry the map iteration
     * visits last wins.
     */
    public Map<String, Integer> getCountryIdsByCode() {
        HashMap<String, Integer> codes = new HashMap<>(countryCodes.size());
        for (Map.Entry<Integer, String> entry : countryCodes.entrySet()) {
            codes.put(entry.getValue(), entry.getKey());
        }
        return codes;
    }

    /**
     * Returns the live concurrent map, not a copy, so loadCountries refills are visible to
     * holders.
     */
    public Map<Integer, String> getCountryCodes() {
        return countryCodes;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getCityId() {
        return cityId;
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(radioBoxToken);
    }

    @Override
    public void onCreate() {
        try {
            // Forces AsyncTask's class initialization here, on the thread running onCreate, before
            // any other setup; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {

        }
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        cdnDomain = prefs.getString("com.renvezo.radiobox.Application.KEY_CDN_DOMAIN", null);
        apiDomain = prefs.getString("com.renvezo.radiobox.Application.KEY_API_DOMAIN", null);
        trackUrl = prefs.getString("com.renvezo.radiobox.Application.KEY_TRACK_URL", null);
        countryId = prefs.getInt("com.renvezo.radiobox.Application.KEY_COUNTRY_ID.1", 0);
        regionId = prefs.getInt("com.renvezo.radiobox.Application.KEY_REGION_ID", 0);
        cityId = prefs.getInt("com.renvezo.radiobox.Application.KEY_CITY_ID", 0);
        radioBoxToken = prefs.getString("com.renvezo.radiobox.Application.KEY_RADIO_BOX_TOKEN.2", null);
        noAd = prefs.getBoolean("com.renvezo.radiobox.Application.KEY_NO_AD", false);
        pairToken = prefs.getString("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN", null);
        starredUpdated = prefs.getLong("com.renvezo.radiobox.Application.KEY_STARRED_UPDATED", 0);
        serverTimeDiff = prefs.getLong("com.renvezo.radiobox.Application.KEY_SERVER_TIME_DIFF", 0);
        starredUpdateTime = prefs.getLong("com.renvezo.radiobox.Application.KEY_STARRED_UPDATE_TIME", 0);
        starredCount = prefs.getInt("com.renvezo.radiobox.Application.KEY_STARRED_COUNT", 0);
        interstitialCount = prefs.getInt("com.renvezo.radiobox.Application.KEY_INTERSTITIAL_COUNT", 0);
        interstitialTime = prefs.getLong("com.renvezo.radiobox.Application.KEY_INTERSTITIAL_TIME", 0);
        // contains() is checked first so that a missing key leaves the Boolean null rather than
        // false; the loop count below is handled the same way.
        if (prefs.contains("com.renvezo.radiobox.Application.KEY_DISABLE_OK_HTTP")) {
            disableOkHttp = prefs.getBoolean("com.renvezo.radiobox.Application.KEY_DISABLE_OK_HTTP", false);
        }
        alwaysOpenExternal = prefs.getBoolean("com.renvezo.radiobox.Application.KEY_ALWAYS_OPEN_EXTERNAL", false);
        if (prefs.contains("com.renvezo.radiobox.Application.KEY_PLAYER_LOOP_COUNT")) {
            playerLoopCount = prefs.getInt("com.renvezo.radiobox.Application.KEY_PLAYER_LOOP_COUNT", 0);
        }
        // Order matters: countries must be loaded, and countryId restored, before initAnalytics
        // reads getCountryCode().
        loadCountries();
        initImageLoader();
        initAnalytics();
        // Below Lollipop, with MODE_NIGHT_DISABLED false, no default night mode is set.
        if (getRemoteBoolean("MODE_NIGHT_DISABLED")) {
            // MODE_NIGHT_NO
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.v("Application", "onCreate: set MODE_NIGHT_FOLLOW_SYSTEM");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.v("Application", "onCreate: set MODE_NIGHT_AUTO_BATTERY");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        }
    }

    private void initImageLoader() {
        DisplayImageOptions displayOptions = buildDisplayImageOptions();
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Disk cache entries expire after 604800 seconds.
        LimitedAgeDiskCache diskCache = new LimitedAgeDiskCache(cacheDir, 7 * 24 * 60 * 60L); // 7 day cache
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.defaultDisplayImageOptions(displayOptions);
        builder.diskCache(diskCache);
        ImageLoader.getInstance().init(builder.build());
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        String countryCode = getCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            analytics.setUserProperty("countryCode", countryCode);
        }
    }

    private void initMediaCache() {
        androidx.media2.exoplayer.external.t0.a_2.A(getApplicationContext());
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * A null cursor leaves the current maps untouched. Otherwise both maps are cleared and
     * refilled by column index, matching the projection order, and the cursor is closed even if
     * reading fails.
     */
    public void loadCountries() {
        Cursor data = getContentResolver().query(ContentHelper.getUri("country"),
                new String[] {
                        "_id",
                        "iso2Code",
                        "continentId"
                },
                null, null, null);
        if (data == null) {
            return;
        }
        try {
            countryCodes.clear();
            countryContinents.clear();
            while (data.moveToNext()) {
                int id = data.getInt(0);
                countryCodes.put(id, data.getString(1));
                countryContinents.put(id, data.getInt(2));
            }
        } finally {
            data.close();
        }
    }

    /**
     * Clearing the flag removes the key rather than storing false.
     */
    public void setNoAd(boolean noAd) {
        this.noAd = noAd;
        SharedPreferences.Editor editor = prefs.edit();
        if (noAd) {
            editor.putBoolean("com.renvezo.radiobox.Application.KEY_NO_AD", true);
        } else {
            editor.remove("com.renvezo.radiobox.Application.KEY_NO_AD");
        }
        editor.apply();
    }

    public boolean isAdsDisabled() {
        return true;
    }

    public boolean isAdRequestable() {
        return true;
    }

    public void setRadioBoxToken(String radioBoxToken) {
        this.radioBoxToken = radioBoxToken;
        SharedPreferences.Editor editor = prefs.edit();
        if (TextUtils.isEmpty(this.radioBoxToken)) {
            editor.remove("com.renvezo.radiobox.Application.KEY_RADIO_BOX_TOKEN.2");
        } else {
            editor.putString("com.renvezo.radiobox.Application.KEY_RADIO_BOX_TOKEN.2", this.radioBoxToken);
        }
        editor.apply();
    }

    /**
     * Clearing the pair token also resets both starred timestamps. The next favorites request then
     * sends updated=0, and shouldUpdateStarred can fire at once when a token returns.
     */
    public void setPairToken(String pairToken) {
        this.pairToken = pairToken;
        SharedPreferences.Editor editor = prefs.edit();
        if (TextUtils.isEmpty(this.pairToken)) {
            editor.remove("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN");
            starredUpdated = 0;
            starredUpdateTime = 0;
            editor.remove("com.renvezo.radiobox.Application.KEY_STARRED_UPDATED");
            editor.remove("com.renvezo.radiobox.Application.KEY_STARRED_UPDATE_TIME");
        } else {
            editor.putString("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN", this.pairToken);
        }
        editor.apply();
    }

    public void setAlwaysOpenExternal(boolean alwaysOpenExternal) {
        this.alwaysOpenExternal = alwaysOpenExternal;
        SharedPreferences.Editor editor = prefs.edit();
        if (alwaysOpenExternal) {
            editor.putBoolean("com.renvezo.radiobox.Application.KEY_ALWAYS_OPEN_EXTERNAL", true);
        } else {
            editor.remove("com.renvezo.radiobox.Application.KEY_ALWAYS_OPEN_EXTERNAL");
        }
        editor.apply();
    }

    /**
     * A country id of 0 or less is still stored. The analytics user property is then set from
     * getCountryCode(), which is null in that case. analytics must already exist, as set up in
     * onCreate.
     */
    public void setLocation(int countryId, int regionId, int cityId) {
        this.countryId = countryId;
        this.regionId = regionId;
        this.cityId = cityId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("com.renvezo.radiobox.Application.KEY_COUNTRY_ID.1", this.countryId);
        if (regionId > 0) {
            editor.putInt("com.renvezo.radiobox.Application.KEY_REGION_ID", this.regionId);
        } else {
            editor.remove("com.renvezo.radiobox.Application.KEY_REGION_ID");
        }
        if (this.cityId > 0) {
            editor.putInt("com.renvezo.radiobox.Application.KEY_CITY_ID", this.cityId);
        } else {
            editor.remove("com.renvezo.radiobox.Application.KEY_CITY_ID");
        }
        editor.apply();
        analytics.setUserProperty("countryCode", getCountryCode());
    }

    public void fetchAndScheduleDiscovery() {
        com.google.firebase.remoteconfig.l remoteConfig = getRemoteConfig();
        if (remoteConfig == null) {
            return;
        }
        // Does nothing when remote config is unavailable. Otherwise it hands
        // scheduleDiscoveryUpdate as the callback to b() on the result of a().
        remoteConfig.a().b(task -> scheduleDiscoveryUpdate(task));
    }

    /**
     * The task argument is ignored. With no discovery ever recorded it starts a full load.
     * Otherwise it enqueues a discovery refresh when more than half a day has passed or the stored
     * version is not 1, the value storeDiscoveryResult writes.
     */
    private void scheduleDiscoveryUpdate(c.c.b.b.e.i task) {
        if (prefs.contains("com.renvezo.radiobox.Application.KEY_LAST_DISCOVERY")) {
            long lastDiscovery = prefs.getLong("com.renvezo.radiobox.Application.KEY_LAST_DISCOVERY", 0);
            int discoveryVersion = prefs.getInt("com.renvezo.radiobox.Application.KEY_DISCOVERY_VERSION", 0);
            if (System.currentTimeMillis() > lastDiscovery + AlarmManager.INTERVAL_HALF_DAY || discoveryVersion != 1) {
                JobService.enqueue(getApplicationContext(), new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_DISCOVERY"));
            }
        }
        else {
            WorkService.startWork(getApplicationContext(), new Intent("com.renvezo.radiobox.Worker.ACTION_LOAD_FULL"));
        }
    }

    /**
     * Needs a set country that the content helper can resolve. shouldLoadRank is checked first, so
     * the lighter update action is queued only when a full rank load is not due.
     */
    public void scheduleRankUpdate() {
        if (countryId <= 0) {
            return;
        }
        Country country = ContentHelper.getInstance().get(ContentHelper.getItemUri("country", countryId), Country.class, this);
        if (country == null) {
            return;
        }
        if (country.shouldLoadRank()) {
            JobService.enqueue(this, Intents.getRankIntent(countryId));
        }
        else if (country.shouldUpdateRank()) {
            Intent intent = new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_RANK");
            intent.putExtra("com.renvezo.radiobox.Worker.KEY_COUNTRY_ID", countryId);
            JobService.enqueue(this, intent);
        }
    }

    public int getSessionCounter() {
        return sessionCounter;
    }

    public void setSessionCounter(int sessionCounter) {
        this.sessionCounter = sessionCounter;
    }

    /**
     * Passes the activity and a ConsentFormListener built from this Application and that activity
     * to the form's a().
     */
    private void onConsentFormReady(Activity activity, c.c.b.d.b_2 consentForm) {
        Log.v("Application", "presentConsentForm: loaded");
        ConsentFormListener formListener = new ConsentFormListener(this, activity);
        ((c.c.b.b.b.e.u) consentForm).a(activity, formListener);
    }

    /**
     * Public entry point that forwards to the private handler.
     */
    public void deliverConsentFormReady(Activity activity, c.c.b.d.b_2 consentForm) {
        onConsentFormReady(activity, consentForm);
    }

    /**
     * A null result counts as success: consent is applied, a consentTaken event is logged, and the
     * consent info is requested again with no listener. Any non-null result only logs a
     * consentError event with item "present".
     */
    private void onConsentFormResult(Activity activity, c.c.b.d.e_2 result) {
        if (result == null) {
            a2 consentInfo = (a2) androidx.media2.exoplayer.external.t0.a_2.z(this);
            Log.v("Application", "presentConsentForm: RESULT: status " + consentInfo.a() + "; form " + consentInfo.b());
            applyConsent();
            Bundle b = new Bundle();
            b.putString("content_type", "consentTaken");
            b.putString("item_id", "consentTaken");
            getAnalytics().logEvent("select_content", b);

            updateConsentInfo(activity, null);
        }
        else {
            Bundle b = new Bundle();
            b.putString("content_type", "consentError");
            b.putString("item_id", "present");
            getAnalytics().logEvent("select_content", b);
        }
    }

    public void deliverConsentFormResult(Activity activity, c.c.b.d.e_2 result) {
        onConsentFormResult(activity, result);
    }

    /**
     * Logs the failure and records a consentError event with item "load".
     */
    private void onConsentFormLoadFailed(c.c.b.d.e_2 formError) {
        Log.v("Application", "presentConsentForm: load ERROR: " + formError.a());
        Bundle b = new Bundle();
        b.putString("content_type", "consentError");
        b.putString("item_id", "load");
        getAnalytics().logEvent("select_content", b);
    }

    public void deliverConsentFormLoadFailed(c.c.b.d.e_2 formError) {
        onConsentFormLoadFailed(formError);
    }

    /**
     * When remote TCF_FORCE_EEA is on and an Android ID exists, the uppercase MD5 hex of that ID
     * is passed as debug settings. If hashing fails, no debug settings are added and the request
     * proceeds normally.
     */
    public void updateConsentInfo(Activity activity, ConsentListener listener) {
        a2 consentInformation = (a2) androidx.media2.exoplayer.external.t0.a_2.z(this);
        Log.v("Application", "updateConsentInfo: status " + consentInformation.a() + "; form " + consentInformation.b());

        c.c.b.d.d_2.a_2 consentParamsBuilder = new c.c.b.d.d_2.a_2();
        if (getRemoteBoolean("TCF_FORCE_EEA")) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                // MD5 hex of the Android ID, used as the test device hash
                String androidIdHash = null;
                try {
                    byte[] bytes = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
                    final StringBuilder sb = new StringBuilder();
                    for (byte b : bytes) {
                        // OR-ing 0x100 forces three hex digits so substring(1,3) keeps two with a
                        // leading zero. Example: byte 0x0A becomes 0x10A, "10a", then "0a".
                        sb.append(Integer.toHexString((b & 0x000000FF) | 0x00000100).substring(1,3));
                    }
                    androidIdHash = sb.toString();
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
                }
                if (!TextUtils.isEmpty(androidIdHash)) {
                    c.c.b.d.a_2.a_3 debugSettingsBuilder = new c.c.b.d.a_2.a_3(this);
                    debugSettingsBuilder.c(1); // debug geography: EEA
                    debugSettingsBuilder.a(androidIdHash.toUpperCase());
                    consentParamsBuilder.b(debugSettingsBuilder.b());
                }
            }
        }

        consentInformation.c(activity, consentParamsBuilder.a(), new ConsentInfoListener(consentInformation, listener), ConsentRequestFailureListener.INSTANCE);
    }

    /**
     * Returns false when remote config is unavailable.
     */
    public boolean getRemoteBoolean(final String name) {
        com.google.firebase.remoteconfig.l remoteConfig = getRemoteConfig();
        return remoteConfig != null && remoteConfig.c(name);
    }

    /**
     * Truncates the long remote value to int; 0 when config is unavailable.
     */
    public int getRemoteInt(final String name) {
        return (int) getRemoteNumber(name, null);
    }

    /**
     * With a non-empty prefix, the prefixed key is tried first: if its value reports a nonzero
     * c(), that value's b() is returned. Otherwise, or with no prefix, it returns g(name) for the
     * bare name, and "" when config is unavailable.
     */
    public String getRemoteString(final String name, final String prefix) {
        com.google.firebase.remoteconfig.l remoteConfig = getRemoteConfig();
        if (remoteConfig == null) {
            return "";
        }

        if (!TextUtils.isEmpty(prefix)) {
            com.google.firebase.remoteconfig.internal.q value = (com.google.firebase.remoteconfig.internal.q)remoteConfig.h(prefix + name);
            if (value.c() != 0) {
                return value.b();
            }
        }

        return remoteConfig.g(name);
    }

    /**
     * Same prefix fallback as getRemoteString, using the value's a() for the prefixed key and
     * f(name) for the bare name; 0 when config is unavailable.
     */
    public long getRemoteNumber(final String name, final String prefix) {
        com.google.firebase.remoteconfig.l remoteConfig = getRemoteConfig();
        if (remoteConfig == null) {
            return 0;
        }

        if (!TextUtils.isEmpty(prefix)) {
            com.google.firebase.remoteconfig.internal.q value = (com.google.firebase.remoteconfig.internal.q)remoteConfig.h(prefix + name);
            if (value.c() != 0) {
                return value.a();
            }
        }

        return remoteConfig.f(name);
    }

    /**
     * Reads the IAB TCF keys from default shared preferences and treats gdprApplies as true only
     * when it equals 1. It runs on every consent change; SDK init happens only on the first call
     * and later calls only update consent.
     */
    public void applyConsent() {
        String iabTcfTcString = prefs.getString("IABTCF_TCString", null);
        Log.v("Application", "applyConsent: " + iabTcfTcString);
        boolean gdprApply = prefs.getInt("IABTCF_gdprApplies", 0) == 1;
        if (gdprApply) {
            String publisherConsent = prefs.getString("IABTCF_PublisherConsent", null);
            // Analytics is allowed only when the publisher consent string has at least 10
            // characters and a '1' at index 9; a null or shorter string disables collection.
            boolean analyticsAllowed = !(publisherConsent == null || publisherConsent.length() < 10) && publisherConsent.charAt(9) == '1';
            getAnalytics().setAnalyticsCollectionEnabled(analyticsAllowed);
        }
        else {
            getAnalytics().setAnalyticsCollectionEnabled(true);
        }
        if (firstConsent) {
            // The media cache is set up once, on the first consent pass only.
            initMediaCache();
        }

        String accountId = getRemoteString("INMOBI_ACCOUNT_ID", null);
        if (!TextUtils.isEmpty(accountId)) {
            JSONObject gdprConfiguration = new JSONObject();
            try {
                gdprConfiguration.put("gdpr", gdprApply ? "1" : "0");
                if (gdprApply) {
                    String iabTcfVendorConsents = prefs.getString("IABTCF_VendorConsents", null);
                    int tcfInMobiId = getRemoteInt("TCF_INMOBI_ID");
                    if (tcfInMobiId > 0) {
                        // The vendor id is 1-based. Example: with TCF_INMOBI_ID 5, the string
                        // needs at least 5 characters and '1' at index 4. A missing or shorter
                        // string yields false.
                        boolean hasConsent = iabTcfVendorConsents != null
                                && iabTcfVendorConsents.length() >= tcfInMobiId
                                && iabTcfVendorConsents.charAt(tcfInMobiId - 1) == '1';
                        gdprConfiguration.put("gdpr_consent_available", hasConsent);
                    }
                    if (!TextUtils.isEmpty(iabTcfTcString)) {
                        gdprConfiguration.put("gdpr_consent", iabTcfTcString);
                    }
                }
            }
            catch (JSONException e) {
                Log.w("Application", e);
            }
            // The SDK is initialized with the GDPR object the first time; later passes only update
            // consent. A JSONException leaves whatever fields were added before it.
            if (firstConsent) {
                InMobiSdk.init(this, accountId, gdprConfiguration, new InMobiInitListener(gdprConfiguration));
            }
            else {
                Log.v("Application", "IMSdk.updateGDPRConsent: " + gdprConfiguration);
                InMobiSdk.updateGDPRConsent(gdprConfiguration);
            }
        }

        String mopubUnitId = getRemoteString("MP_BANNER_UNIT_ID", null);
        // Skipped entirely without a banner unit id or below KitKat.
        if (!TextUtils.isEmpty(mopubUnitId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (firstConsent) {
                MoPub.initializeSdk(
                        this,
                        new SdkConfiguration.Builder(mopubUnitId).build(),
                        null);
            }
            if (gdprApply) {
                String iabTcfAddtlConsent = prefs.getString("IABTCF_AddtlConsent", null);
                int tcfMoPubId = getRemoteInt("TCF_MOPUB_ID");
                PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                // Expects the additional-consent form "1~id.id..."; the prefix is stripped and the
                // rest split on dots. Example: "1~89.2526" with TCF_MOPUB_ID 2526 grants consent,
                // any other id revokes it. The step is skipped when the manager is null.
                if (iabTcfAddtlConsent != null && iabTcfAddtlConsent.startsWith("1~") && tcfMoPubId > 0 && personalInfoManager != null) {
                    String[] vendorIds = iabTcfAddtlConsent.substring(2).split("\\.");
                    Log.v("Application", "MoPub.consent: " + tcfMoPubId + " in " + Arrays.toString(vendorIds));
                    if (Arrays.asList(vendorIds).contains(String.valueOf(tcfMoPubId))) {
                        personalInfoManager.grantConsent();
                    }
                    else {
                        personalInfoManager.revokeConsent();
                    }
                }
            }
        }

        // Cleared last, so every first-time init branch above sees true during the first pass
        // only.
        firstConsent = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
