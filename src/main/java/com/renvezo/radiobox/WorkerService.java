/*
 * Runs queued work for the radio app on a single background thread: static helpers wrap each
 * request in an intent with an action and extras, and onHandleIntent dispatches them one at a
 * time. Most handlers follow one path. They build a URL through the shared Application object,
 * fetch and parse JSON with request, write the parsed models to the content provider in one
 * ContentProviderOperation batch, then notify observers or send a local broadcast. Load state, the
 * chosen country, pairing data and update times live on the Application object. A full load
 * refreshes countries first, then settles on a country and loads its stations.
 */
package com.renvezo.radiobox;

import android.accounts.NetworkErrorException;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvezo.common.BatchOps;
import com.renvezo.radiobox.parser.BundleParser;
import com.renvezo.radiobox.parser.CountryListParser;
import com.renvezo.radiobox.parser.GeoIpParser;
import com.renvezo.radiobox.parser.IpLocationParser;
import com.renvezo.radiobox.parser.PlaylistParser;
import com.renvezo.radiobox.parser.ResponseParser;
import com.renvezo.radiobox.parser.StationListParser;
import com.renvezo.radiobox.util.DeviceIds;
import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.model.Category;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Genre;
import com.renvezo.radiobox.model.PlaylistTrack;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The worker handles intents one after another, so handlers never overlap and can share the
 * Application object without extra locking.
 */
public class WorkerService extends IntentService {
  /**
   * Each action selects one branch of onHandleIntent. ACTION_COUNTRY_CHOSEN is only ever
   * broadcast. ACTION_PAIR and ACTION_PLAYLIST are both handled here and reused as the action of
   * the broadcast that reports the result.
   */
  public static final String ACTION_TOGGLE_STARRED =
      "com.renvezo.radiobox.WorkerService.ACTION_TOGGLE_STARRED";
  public static final String ACTION_LOAD_FULL =
      "com.renvezo.radiobox.WorkerService.ACTION_LOAD_FULL";
  public static final String ACTION_UPDATE_STATION =
      "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_STATION";
  public static final String ACTION_UPDATE_DISCOVERY =
      "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_DISCOVERY";
  public static final String ACTION_UPDATE_LIST =
      "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_LIST";
  public static final String ACTION_UPDATE_RANK =
      "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_RANK";
  public static final String ACTION_COUNTRY_CHOSEN =
      "com.renvezo.radiobox.WorkerService.ACTION_COUNTRY_CHOSEN";
  public static final String ACTION_PING =
      "com.renvezo.radiobox.WorkerService.ACTION_PING";
  public static final String ACTION_UPDATE_FCM_TOKEN =
      "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_FCM_TOKEN";
  public static final String ACTION_PAIR =
      "com.renvezo.radiobox.WorkerService.ACTION_PAIR";
  public static final String ACTION_UPDATE_STARRED =
      "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_STARRED";
  public static final String ACTION_PLAYLIST =
      "com.renvezo.radiobox.WorkerService.ACTION_PLAYLIST";

  /**
   * These keys carry extras both into the service and out in local broadcasts. KEY_COUNTRY_NAME,
   * KEY_ASK_REGION, KEY_PAIR_CODE and KEY_TRACK_ID appear only in outgoing broadcasts.
   */
  public static final String KEY_STATION_ID =
      "com.renvezo.radiobox.WorkerService.KEY_STATION_ID";
  public static final String KEY_COUNTRY_CODE =
      "com.renvezo.radiobox.WorkerService.KEY_COUNTRY_CODE";
  public static final String KEY_ALIAS =
      "com.renvezo.radiobox.WorkerService.KEY_ALIAS";
  public static final String KEY_COUNTRY_ID =
      "com.renvezo.radiobox.WorkerService.KEY_COUNTRY_ID";
  public static final String KEY_COUNTRY_NAME =
      "com.renvezo.radiobox.WorkerService.KEY_COUNTRY_NAME";
  public static final String KEY_ASK_REGION =
      "com.renvezo.radiobox.WorkerService.KEY_ASK_REGION";
  public static final String KEY_STARRED_FLAG =
      "com.renvezo.radiobox.WorkerService.KEY_STARRED_FLAG";
  public static final String KEY_PAIR_CODE =
      "com.renvezo.radiobox.WorkerService.KEY_PAIR_CODE";
  public static final String KEY_TRACK_ID =
      "com.renvezo.radiobox.WorkerService.KEY_TRACK_ID";


  /**
   * Queues a star or unstar request for one station; the handler sends it to the server only when
   * the app is paired.
   */
  public static void toggleStarred(Context context, int stationId, boolean star) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_TOGGLE_STARRED);
    service.putExtra(KEY_STATION_ID, stationId);
    service.putExtra(KEY_STARRED_FLAG, star);
    context.startService(service);
  }

  /**
   * Queues the complete startup sequence: countries, then country choice, then the station list.
   */
  public static void loadFull(Context context) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_LOAD_FULL);
    context.startService(service);
  }

  /**
   * Refreshes one station already stored locally; an id of 0 or less makes the handler fall back
   * to the alias extras, which this helper does not set.
   */
  public static void updateStation(Context context, int stationId) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_STATION);
    service.putExtra(KEY_STATION_ID, stationId);
    context.startService(service);
  }

  /**
   * Sets no station id, so the handler reads the default 0 and looks the station up by country
   * code and alias instead.
   */
  public static void updateStationByAlias(Context context, String countryCode, String alias) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_STATION);
    service.putExtra(KEY_COUNTRY_CODE, countryCode);
    service.putExtra(KEY_ALIAS, alias);
    context.startService(service);
  }

  public static void updateDiscovery(Context context) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_DISCOVERY);
    context.startService(service);
  }

  /**
   * Queues a station list refresh for one country id; the handler skips the download when the
   * stored country says no update is needed.
   */
  public static void updateList(Context context, int countryId) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_LIST);
    service.putExtra(KEY_COUNTRY_ID, countryId);
    context.startService(service);
  }

  /**
   * Queues a rank refresh for one country id; nothing is fetched when the country reports that its
   * ranks are current.
   */
  public static void updateRank(Context context, int countryId) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_RANK);
    service.putExtra(KEY_COUNTRY_ID, countryId);
    context.startService(service);
  }

  /**
   * Only this helper catches the SecurityException that startService can throw; the ping is then
   * logged and dropped instead of crashing the caller.
   */
  public static void ping(Context context, int stationId) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_PING);
    service.putExtra(KEY_STATION_ID, stationId);
    try {
      context.startService(service);
    } catch (SecurityException e) {
      Log.w("WorkerService", e);
    }
  }

  /**
   * loadCountries also calls this with the service itself as context, which queues a new intent to
   * run after the current one.
   */
  public static void updateFcmToken(Context context) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_FCM_TOKEN);
    context.startService(service);
  }

  public static void pair(Context context) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_PAIR);
    context.startService(service);
  }

  public static void updateStarred(Context context) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_UPDATE_STARRED);
    context.startService(service);
  }

  public static void playlist(Context context, int stationId) {
    Intent service = new Intent(context, WorkerService.class);
    service.setAction(ACTION_PLAYLIST);
    service.putExtra(KEY_STATION_ID, stationId);
    context.startService(service);
  }


  /**
   * Assigned in onCreate, which runs before any onHandleIntent call, so every handler can rely on
   * it.
   */
  private Application app;

  public WorkerService() {
    super("WorkerService");
  }


  @Override
  public void onCreate() {
    super.onCreate();
    app = (Application)getApplication();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Log.d("WorkerService", "onHandleIntent: " + action);
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        Log.v("WorkerService", extras.toString());
      }
      if (action != null) {
        switch (action) {
          case ACTION_LOAD_FULL:
            // Load state goes to 2 before any network work; each exit path below replaces it with
            // 1 or 3, either here or inside loadStations.
            app.setLoadState(2);
            // A null result means the country request failed or returned nothing, so no country is
            // chosen and the state goes to 1.
            if (loadCountries() == null) {
              app.setLoadState(1);
            } else {
              // A stored country id is reused. Otherwise one is detected and stored, even when
              // detection returns 0.
              int countryId = app.getCountryId();
              if (countryId <= 0) {
                countryId = detectCountryId();
                app.setCountryId(countryId);
              }
              // Detection found no country, so the state goes to 3 and no station list is
              // requested.
              if (countryId <= 0) {
                app.setLoadState(3);
                return;
              }
              final Country country = ContentMapper.getInstance().query(
                  ContentMapper.itemUri("country", countryId), Country.class, this);
              if (country != null) {
                Intent broadcast = new Intent(ACTION_COUNTRY_CHOSEN);
                broadcast.putExtra(KEY_COUNTRY_ID, country._id);
                // The region prompt needs both status bit 8 and isRegionRequired. For example
                // status 12 has bit 8 set, while status 4 does not and always yields false.
                broadcast.putExtra(KEY_ASK_REGION, (country.status & 8) != 0
                    && country.isRegionRequired());
                broadcast.putExtra(KEY_COUNTRY_NAME, country.getName());
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
              }
              // This runs even when the country row could not be read and no broadcast went out;
              // loadStations then finds no country and sets state 1.
              loadStations(countryId);
            }
            break;
          case ACTION_UPDATE_DISCOVERY:
            loadCountries();
            break;
          case ACTION_UPDATE_LIST:
            // A missing extra gives country id 0, which is passed on unchanged.
            loadStations(intent.getIntExtra(KEY_COUNTRY_ID, 0));
            break;
          case ACTION_UPDATE_RANK:
            loadRanks(intent.getIntExtra(KEY_COUNTRY_ID, 0));
            break;
          case ACTION_UPDATE_STATION:
            final int stationId = intent.getIntExtra(KEY_STATION_ID, 0);
            // A positive id refreshes an existing local row; unknown ids are dropped silently.
            if (stationId > 0) {
              final Station station = ContentMapper.getInstance().query(
                  ContentMapper.itemUri("station", stationId), Station.class, this);
              if (station != null) {
                updateStationData(station);
              }
            } else {
              final String countryCode = intent.getStringExtra(KEY_COUNTRY_CODE);
              final String alias = intent.getStringExtra(KEY_ALIAS);
              // Both extras must be non-empty; otherwise the intent does nothing.
              if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(alias)) {
                final Station station = new Station();
                station.country = countryCode;
                station.alias = alias;
                // An empty station URL for the code and alias pair triggers a country reload
                // first, so the URL built again inside updateStationData can succeed. A failed
                // reload ends the handler.
                if (TextUtils.isEmpty(app.stationUrl(station))) {
                  if (loadCountries() == null) {
                    break;
                  }
                }
                updateStationData(station);
              }
            }
            break;
          case ACTION_TOGGLE_STARRED:
            final int id = intent.getIntExtra(KEY_STATION_ID, 0);
            final boolean star = intent.getBooleanExtra(KEY_STARRED_FLAG, false);
            // Unpaired devices skip the request entirely, and the update times are left untouched.
            if (app.isPaired()) {
              Bundle response;
              // Both times stay 0 when the request fails or the response lacks the keys.
              long updateTime = 0;
              long updateClick = 0;
              try {
                URL url = new URL(app.starUrl(id, star));
                response = request(url, null, new BundleParser(), false);
                if (response != null) {
                  updateTime = response.getLong("updated", 0);
                  updateClick = response.getLong("timeStamp", 0);
                }
              } catch (NetworkErrorException | MalformedURLException e) {
                Log.w("WorkerService", e);
              } finally {
                // This runs after failures too, storing zeros, but only once an earlier update
                // time has been recorded.
                if (app.getLastUpdate() > 0) {
                  app.setUpdateTimes(updateTime, updateClick);
                }
              }
            }
            break;
          case ACTION_PAIR:
            // Stays 0 unless the server answers, so failures and the already-paired case broadcast
            // code 0.
            int code = 0;
            try {
              if (app.isPaired()) {
                // The finally block still runs on this return, so listeners get a broadcast with
                // code 0.
                return;
              }
              String deviceId = getDeviceId();
              URL url = new URL(app.pairUrl(deviceId));
              Bundle response = request(url, null, new BundleParser(), false);
              if (response != null) {
                code = response.getInt("code", 0);
                // The code is stored whether or not a token came back; only a non-empty token
                // completes pairing.
                app.setPairCode(code);
                String token = response.getString("token");
                Log.v("WorkerService", "Pair: code " + code);
                if (!TextUtils.isEmpty(token)) {
                  app.setPairToken(token);
                  // Right after pairing the starred list is synced, so local stars and the
                  // server's favorites are merged before the event is logged.
                  updateStarredList();
                  Bundle bundle = new Bundle();
                  bundle.putString("content_type", "pair");
                  bundle.putString("item_id", "pair");
                  app.getAnalytics().logEvent("select_content", bundle);
                  Tracker tracker = app.getTracker();
                  tracker.a("worker");
                  tracker.a(new HitBuilders.EventBuilder()
                      .a("SERVICE")
                      .b("event")
                      .c("pair")
                      .a("item_id", "pair")
                      .a());
                }
              }
            } catch (MalformedURLException | NetworkErrorException e) {
              Log.w("WorkerService", e);
            } finally {
              // Sent on every exit path: success, already paired, and network failure, so a
              // waiting screen always gets an answer.
              Intent broadcast = new Intent(ACTION_PAIR);
              broadcast.putExtra(KEY_PAIR_CODE, code);
              LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
            break;
          case ACTION_UPDATE_FCM_TOKEN:
            registerToken();
            break;
          case ACTION_UPDATE_STARRED:
            updateStarredList();
            break;
          case ACTION_PING:
            sendPing(intent.getIntExtra(KEY_STATION_ID, 0));
            break;
          case ACTION_PLAYLIST:
            loadPlaylist(intent.getIntExtra(KEY_STATION_ID, 0));
            break;
        }
      }
    }
  }


  /**
   * Replaces a station's stored playlist with the server's current one, broadcasts the current
   * track id, and returns the parsed response or null when the station is unknown, the request
   * fails, or nothing is returned.
   */
  private Bundle loadPlaylist(int stationId) {
    final Station station = ContentMapper.getInstance().query(
        ContentMapper.itemUri("station", stationId), Station.class, this);
    if (station == null) {
      return null;
    }
    try {
      URL url;
      Bundle response;
      PlaylistParser parser = new PlaylistParser();
      url = new URL(app.playlistUrl(station));
      response = request(url, null, parser, false);
      if (response == null) {
        return null;
      }

      Uri tracksUri = ContentMapper.tableUri("playlist");
      ArrayList<ContentProviderOperation> ops = new ArrayList<>();
      // Clearing this station's tracks first makes the inserted set replace the list instead of
      // merging with it.
      ops.add(ContentProviderOperation.newDelete(tracksUri)
          .withSelection("stationId = " + stationId, null)
          .build());

      // drop tracks older than the configured TTL
      int ttl = app.getConfigInt("PLAYLIST_TTL_HOUR");
      // For example a TTL of 24 hours gives a cutoff 86,400,000 ms before now; old tracks of every
      // station are pruned, not only this one.
      ops.add(ContentProviderOperation.newDelete(tracksUri)
          .withSelection("created < " + (System.currentTimeMillis() - ttl * 3600 * 1000), null)
          .build());

      // Skipping _id lets the provider assign row ids for the new tracks.
      List<String> skipColumns = Collections.singletonList("_id");
      for (PlaylistTrack track: parser.getTracks()) {
        // The parser does not set the owning station, so it is filled in here before the values
        // are built.
        track.stationId = stationId;
        ContentValues values = ContentMapper.getInstance().toValues(track, skipColumns, null);
        ops.add(ContentProviderOperation.newInsert(tracksUri)
            .withValues(values)
            .build());
      }
      // Operations apply in list order, so both deletes finish before any insert.
      getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);

      Intent broadcast = new Intent(ACTION_PLAYLIST);
      broadcast.putExtra(KEY_STATION_ID, stationId);
      // KEY_TRACK_ID is added only for a positive id, so receivers must treat its absence as no
      // known current track.
      long trackId = response.getLong("currentTrackId", 0);
      if (trackId > 0) {
        broadcast.putExtra(KEY_TRACK_ID, trackId);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

      getContentResolver().notifyChange(tracksUri, null);
      return response;
    } catch (NetworkErrorException | MalformedURLException e1) {
      Log.w("WorkerService", e1);
    } catch (RemoteException | OperationApplicationException e2) {
      // Storage failures are rethrown unchecked and end this intent with a crash, unlike network
      // failures, which are only logged.
      throw new RuntimeException(e2);
    }
    return null;
  }

  /**
   * Downloads countries, categories and genres, stores them in one batch, notifies observers, and
   * returns the response, or null on network failure or no response.
   */
  private Bundle loadCountries() {
    try {
      final CountryListParser parser = new CountryListParser();
      URL url = new URL(app.countriesUrl());
      final Bundle response = request(url, null, parser, false);
      if (response == null) {
        return null;
      }
      Collection<Country> countryList = parser.getCountries();
      // An empty country list skips all database writes, but the renew check and applyResponse
      // still run.
      if (countryList.size() > 0) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        List<String> skipColumns;
        Uri tableUri = ContentMapper.tableUri("country");
        for (final Country country: countryList) {
          skipColumns = Collections.singletonList("_id");
          ContentValues values = ContentMapper.getInstance().toValues(country, skipColumns, null);
          // Each country gets an insert followed by an update keyed on iso2Code, so a country
          // already stored is still refreshed by the update.
          ops.add(ContentProviderOperation.newInsert(tableUri)
              .withValues(values)
              .build());
          // The update omits its own key column and Country.EXCLUDED_COLUMNS, so existing rows
          // keep their stored values for those columns.
          values.remove("iso2Code");
          for (String column: Country.EXCLUDED_COLUMNS) {
            values.remove(column);
          }
          ops.add(ContentProviderOperation.newUpdate(tableUri)
              .withValues(values)
              .withSelection("iso2Code = ?", new String[] {country.iso2Code})
              .build());
        }

        tableUri = ContentMapper.tableUri("category");
        Collection<Category> categories = parser.getCategories();
        for (final Category cat : categories) {
          BatchOps.add(ops, tableUri, ContentMapper.getInstance().toValues(cat, null, null), null);
        }
        tableUri = ContentMapper.tableUri("genre");
        Collection<Genre> genres = parser.getGenres();
        for (final Genre genre: genres) {
          ContentValues values = ContentMapper.getInstance().toValues(genre, null, null);
          BatchOps.add(ops, tableUri, values, null);
        }

        // Countries, categories and genres go to the provider in one call.
        getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);

        app.markDataChanged();
        tableUri = ContentMapper.tableUri("country");
        getContentResolver().notifyChange(tableUri, null);
        // Categories and genres notify only when some arrived, so their observers do not requery
        // for nothing.
        if (!categories.isEmpty()) {
          tableUri = ContentMapper.tableUri("category");
          getContentResolver().notifyChange(tableUri, null);
        }
        if (!genres.isEmpty()) {
          tableUri = ContentMapper.tableUri("genre");
          getContentResolver().notifyChange(tableUri, null);
        }
      }
      // Both the server flag and the app's own check must agree before token registration is
      // queued.
      if (response.getBoolean("renew") && app.needsRenew()) {
        updateFcmToken(this);
      }
      // The response is handed to the Application only after the database writes succeed.
      app.applyResponse(response);
      return response;
    } catch (NetworkErrorException | MalformedURLException e1) {
      Log.w("WorkerService", e1);
    } catch (RemoteException | OperationApplicationException e2) {
      throw new RuntimeException(e2);
    }
    return null;
  }

  /**
   * Refreshes one country's stations, regions and cities. It returns Bundle.EMPTY when done or
   * when no update is needed, null on failure, or the result of loadStationsFull when a second
   * pass runs. Load state 1 or 3 is written on every path that downloads.
   */
  private Bundle loadStations(int countryId) {
    final Country country = ContentMapper.getInstance().query(
        ContentMapper.itemUri("country", countryId), Country.class, this);
    if (country == null) {
      // An unknown country id ends the load with state 1, so the caller's state 2 does not linger.
      app.setLoadState(1);
      return null;
    }

    // When the country needs no list update, the load state is left as the caller set it.
    if (country.needsListUpdate()) {
      app.setLoadState(2);
      // Stays 1 unless the batch completes. The finally block writes it for every exit from the
      // try, including the early null returns.
      int loadState = 1;
      try {
        int prefetch = 0;
        boolean hidden = true, regionless = true;
        // The first load of a country asks for a limited prefetch with region-dependent flags.
        // Later loads send prefetch 0 and both flags true, plus the stored list time stamp.
        if (country.listUpdateTime == 0) {
          prefetch = app.getConfigInt("LIST_PREFETCH_SIZE");
          hidden = !country.hasRegions();
          regionless = country.hasRegions();
        }
        String list = app.listUrl(country.iso2Code, country.listTimeStamp, prefetch, hidden, regionless);
        StationListParser parser = new StationListParser(country._id, app.getLang());
        Bundle response = request(new URL(list), null, parser, false);
        if (response == null) {
          return null;
        }
        Collection<Station> stationList = parser.getStations();
        if (stationList.isEmpty()) {
          return null;
        }
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri stationUri = ContentMapper.tableUri("station");
        Uri regionUri1 = ContentMapper.tableUri("region");
        Uri cityUri = ContentMapper.tableUri("city");
        int counter = 0;
        // After a prefetch, plain inserts are applied in one final batch. A later update instead
        // goes through BatchOps.add with Station.SKIP_ON_UPDATE and is flushed in chunks.
        if (prefetch > 0) {
          for (Station station: stationList) {
            if (!station.isActive()) {
              // Inactive stations are deleted by id rather than written.
              ops.add(ContentProviderOperation.newDelete(ContentMapper.itemUri("station", station._id)).build());
            } else {
              ContentValues values = ContentMapper.getInstance().toValues(station, null, null);
              ops.add(ContentProviderOperation.newInsert(stationUri)
                  .withValues(values)
                  .build());
            }
          }
          for (Region region: parser.getRegions()) {
            ContentValues values = ContentMapper.getInstance().toValues(region, null, null);
            ops.add(ContentProviderOperation.newInsert(regionUri1)
                .withValues(values)
                .build());
          }
          for (City city: parser.getCities()) {
            ContentValues values = ContentMapper.getInstance().toValues(city, null, null);
            ops.add(ContentProviderOperation.newInsert(cityUri)
                .withValues(values)
                .build());
          }
        } else {
          for (Station station: stationList) {
            if (!station.isActive()) {
              ops.add(ContentProviderOperation.newDelete(ContentMapper.itemUri("station", station._id)).build());
            } else {
              BatchOps.add(ops, stationUri,
                  ContentMapper.getInstance().toValues(station, null, null), Station.SKIP_ON_UPDATE);
            }
            // One counter runs across stations, regions and cities. For example 250 stations flush
            // at 100 and 200, and the last 50 go out with the tag and country updates.
            if (++counter % 100 == 0) {
              applyBatchAndSleep(ops);
            }
          }
          for (Region region: parser.getRegions()) {
            ContentValues values = ContentMapper.getInstance().toValues(region, null, null);
            BatchOps.add(ops, regionUri1, values, null);
            if (++counter % 100 == 0) {
              applyBatchAndSleep(ops);
            }
          }
          for (City city: parser.getCities()) {
            BatchOps.add(ops, cityUri,
                ContentMapper.getInstance().toValues(city, null, null), null);
            if (++counter % 100 == 0) {
              applyBatchAndSleep(ops);
            }
          }
        }

        // The tag update joins the same final batch as the country time stamps.
        updateCountryTags(countryId, stationList, ops);

        // A prefetch that returned at least the requested number of stations triggers a full
        // download. For example a prefetch of 50 that returns 50 stations loads the whole list
        // next.
        boolean needDefinisionList =
            prefetch > 0 && stationList.size() >= prefetch;
        final ContentProviderOperation.Builder op =
            ContentProviderOperation.newUpdate(ContentMapper.itemUri("country", countryId));
        long now = System.currentTimeMillis();
        op.withValue("listUpdateTime", now);
        op.withValue("rankUpdateTime", now);
        // When a full download follows, the time stamps are left for loadStationsFull to write
        // from its own response.
        if (!needDefinisionList && response.containsKey("timeStamp")) {
          long timeStamp = response.getLong("timeStamp");
          op.withValue("listTimeStamp", timeStamp);
          op.withValue("rankTimeStamp", timeStamp);
        }
        ops.add(op.build());

        Log.v("WorkerService", "_loadStationsList: Start inserting " + stationList.size());
        getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);
        getContentResolver().notifyChange(stationUri, null);
        if (!parser.getRegions().isEmpty()) {
          getContentResolver().notifyChange(regionUri1, null);
        }
        if (!parser.getCities().isEmpty()) {
          getContentResolver().notifyChange(cityUri, null);
        }
        Log.v("WorkerService", "_loadStationsList: Done");

        loadState = 3;

        if (needDefinisionList) {
          // State 3 is set before the full download, and the finally block writes 3 again after it
          // returns, whatever that download did.
          app.setLoadState(3);
          return loadStationsFull(country.iso2Code, countryId, country.hasRegions());
        } else {
          return Bundle.EMPTY;
        }
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
        return null;
      } catch (RemoteException | OperationApplicationException e2) {
        throw new RuntimeException(e2);
      } finally {
        app.setLoadState(loadState);
      }
    } else {
      return Bundle.EMPTY;
    }
  }

  /**
   * Collects the genre and category ids used by a country's stations and queues an update of its
   * genreIds and catIds columns.
   */
  private static void updateCountryTags(int countryId, Collection<Station> stationList, List<ContentProviderOperation> ops) {
    StringBuilder sbGuids = new StringBuilder();
    StringBuilder sbCats = new StringBuilder();
    boolean add;
    for (Station station: stationList) {
      // Top-level stations (no parent, or their own parent) always count; a child station counts
      // only when it is not hidden.
      add = station.parentId <= 0 || station.parentId == station._id;
      if (!add) {
        add = !station.isHidden();
      }
      if (add) {
        sbGuids.append(station.genreIds);
        sbCats.append(station.catIds);
      }
    }
    // Splitting on commas and dropping empty pieces removes stray separators. For example "5,,7,5"
    // yields {5, 7}.
    String[] guids1 = sbGuids.toString().split(",");
    HashSet<String> guids = new HashSet<>();
    for (String guid : guids1) {
      if (!TextUtils.isEmpty(guid)) {
        guids.add(guid);
      }
    }
    String[] catIds1 = sbCats.toString().split(",");
    HashSet<String> catIds = new HashSet<>();
    for (String catId : catIds1) {
      if (!TextUtils.isEmpty(catId)) {
        catIds.add(catId);
      }
    }
    // The joined order follows HashSet iteration, not input order.
    ops.add(
        ContentProviderOperation.newUpdate(ContentMapper.itemUri("country", countryId))
            .withValue("genreIds", TextUtils.join(",", guids))
            .withValue("catIds", TextUtils.join(",", catIds))
            .build());
  }

  /**
   * Downloads a country's complete list with no time stamp and no prefetch limit, inserting
   * everything and saving the response time stamp. The flag pair is the reverse of the one the
   * first prefetch sent.
   */
  private Bundle loadStationsFull(String countryCode, int countryId, boolean hasRegions) {
    try {
      String list = app.listUrl(countryCode, 0, 0, hasRegions, !hasRegions);
      StationListParser parser = new StationListParser(countryId, app.getLang());
      Bundle response = request(new URL(list), null, parser, false);
      if (response == null) {
        return null;
      }
      final Collection<Station> stationList = parser.getStations();
      if (stationList.isEmpty()) {
        return null;
      }
      final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
      Uri stationUri = ContentMapper.tableUri("station");
      Uri regionUri2 = ContentMapper.tableUri("region");
      Uri cityUri = ContentMapper.tableUri("city");
      int counter = 0;
      // Every station, region and city is inserted, and inactive stations are deleted. The buffer
      // is flushed every 200 items, twice the chunk size of loadStations.
      for (Station station: stationList) {
        if (!station.isActive()) {
          ops.add(ContentProviderOperation.newDelete(ContentMapper.itemUri("station", station._id)).build());
        } else {
          ContentValues values = ContentMapper.getInstance().toValues(station, null, null);
          ops.add(ContentProviderOperation.newInsert(stationUri)
              .withValues(values)
              .build());
        }
        if (++counter % 200 == 0) {
          applyBatchAndSleep(ops);
        }
      }
      for (Region region: parser.getRegions()) {
        ContentValues values = ContentMapper.getInstance().toValues(region, null, null);
        ops.add(ContentProviderOperation.newInsert(regionUri2)
            .withValues(values)
            .build());
        if (++counter % 200 == 0) {
          applyBatchAndSleep(ops);
        }
      }
      for (City city: parser.getCities()) {
        ContentValues values = ContentMapper.getInstance().toValues(city, null, null);
        ops.add(ContentProviderOperation.newInsert(cityUri)
            .withValues(values)
            .build());
        if (++counter % 200 == 0) {
          applyBatchAndSleep(ops);
        }
      }

      updateCountryTags(countryId, stationList, ops);

      // A missing time stamp reads as 0 and is written as such.
      long timeStamp = response.getLong("timeStamp");
      final ContentProviderOperation.Builder op =
          ContentProviderOperation.newUpdate(ContentMapper.itemUri("country", countryId));
      op.withValue("listTimeStamp", timeStamp);
      op.withValue("rankTimeStamp", timeStamp);
      ops.add(op.build());
      Log.v("WorkerService", "_loadStationsListFull: Start inserting last " + counter + " from " + stationList.size());
      getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);
      getContentResolver().notifyChange(stationUri, null);
      if (!parser.getRegions().isEmpty()) {
        getContentResolver().notifyChange(regionUri2, null);
      }
      if (!parser.getCities().isEmpty()) {
        getContentResolver().notifyChange(cityUri, null);
      }
      Log.v("WorkerService", "_loadStationsListFull: Done");
      return Bundle.EMPTY;
    } catch (NetworkErrorException | MalformedURLException e1) {
      Log.w("WorkerService", e1);
      // A network failure here still returns Bundle.EMPTY, so loadStations reports this path as
      // completed.
      return Bundle.EMPTY;
    } catch (RemoteException | OperationApplicationException e2) {
      throw new RuntimeException(e2);
    }
  }

  /**
   * Applies the pending operations, empties the list so the caller keeps appending to it, then
   * pauses 100 ms. An interrupt during the pause is logged and the load continues.
   */
  private void applyBatchAndSleep(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException, RemoteException {
    Log.v("WorkerService", "_applyBatchAndSleep: count " + ops.size());
    getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);
    ops.clear();
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      Log.w("WorkerService", e);
    }
  }

  /**
   * Refreshes ranking data for one country's stations. It returns Bundle.EMPTY when updated or
   * already current, and null when the country is unknown, the request fails or no stations come
   * back.
   */
  private Bundle loadRanks(int countryId) {
    final Country country = ContentMapper.getInstance().query(
        ContentMapper.itemUri("country", countryId), Country.class, this);
    if (country == null) {
      return null;
    }

    if (country.needsRankUpdate()) {
      try {
        StationListParser parser = new StationListParser(country._id, app.getLang());
        String list = app.rankUrl(country.iso2Code, country.rankTimeStamp);
        Bundle response = request(new URL(list), null, parser, false);
        if (response == null) {
          return null;
        }
        Collection<Station> stationList = parser.getStations();
        if (stationList.isEmpty()) {
          return null;
        }
        Uri stationUri = ContentMapper.tableUri("station");
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // set all stations unranked
        Station station = new Station();
        // A blank Station limited to Station.RANK_COLUMNS resets those columns on every station of
        // the country, so a station missing from the new ranking loses its old rank.
        ContentValues values = ContentMapper.getInstance().toValues(station, null, Station.RANK_COLUMNS);
        // The reset comes first in the batch, so the per-station updates that follow are not
        // overwritten.
        ops.add(ContentProviderOperation.newUpdate(stationUri)
            .withSelection("countryId = " + countryId, null)
            .withValues(values)
            .build());

        for (Station station1: stationList) {
          values = ContentMapper.getInstance().toValues(station1, null, Station.RANK_COLUMNS);
          ops.add(ContentProviderOperation.newUpdate(ContentMapper.itemUri("station", station1._id))
              .withValues(values)
              .build());
        }

        long updateTime = System.currentTimeMillis();
        final ContentProviderOperation.Builder op =
            ContentProviderOperation.newUpdate(ContentMapper.itemUri("country", countryId));
        op.withValue("rankUpdateTime", updateTime);
        // Without a time stamp only rankUpdateTime changes, and the next request sends the old
        // rankTimeStamp again.
        if (response.containsKey("timeStamp")) {
          op.withValue("rankTimeStamp", response.getLong("timeStamp"));
        }
        ops.add(op.build());

        getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);
        getContentResolver().notifyChange(stationUri, null);
        return Bundle.EMPTY;
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
      } catch (RemoteException | OperationApplicationException e2) {
        throw new RuntimeException(e2);
      }
      return null;
    } else {
      return Bundle.EMPTY;
    }
  }

  /**
   * Sends the ids of locally starred stations to the server and replaces the local starred flags
   * with the stations it returns. Returns Bundle.EMPTY when there is nothing to sync or on
   * success, and null on failure.
   */
  private Bundle updateStarredList() {
    if (!app.hasFavorites()) {
      return Bundle.EMPTY;
    }

    Uri stationUri = ContentMapper.tableUri("station");
    // The body ends with a trailing comma. For example starred ids 4 and 9 give "favorites=4,9,".
    StringBuilder postData = new StringBuilder();
    postData.append("favorites=");
    Cursor cursor = getContentResolver().query(
        stationUri, new String[]{"_id"},
        "starred = 1", null, null);
    try {
      while (cursor.moveToNext()) {
        postData.append(cursor.getInt(0)).append(',');
      }
    } finally {
      cursor.close();
    }

    Log.v("WorkerService", "_updateStarredList: postData: " + postData);
    try {
      StationListParser parser = new StationListParser(0, app.getLang());
      Bundle response = request(new URL(app.favoritesUrl()), postData.toString().getBytes(), parser, false);
      if (response != null) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Every station is unstarred first, so only the returned stations end up starred.
        ops.add(ContentProviderOperation.newUpdate(stationUri)
            .withValue("starred", 0)
            .build());
        for (final Station station: parser.getStations()) {
          station.starred = true;
          // Station.STARRED_COLUMNS goes in the slot other callers use for the columns to skip.
          ContentValues values = ContentMapper.getInstance().toValues(station, Station.STARRED_COLUMNS, null);
          BatchOps.addOrUpdate(ops, stationUri, values);
        }
        getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);
        getContentResolver().notifyChange(stationUri, null);

        long updateTime = response.getLong("updated", 0);
        long updateClick = response.getLong("timeStamp", 0);
        // Both times must be positive before they are stored.
        if (updateTime > 0 && updateClick > 0) {
          app.setUpdateTimes(updateTime, updateClick);
        }
        app.markFavoritesSynced();
        return Bundle.EMPTY;
      }
    } catch (NetworkErrorException | MalformedURLException e1) {
      Log.w("WorkerService", e1);
    } catch (RemoteException | OperationApplicationException e2) {
      throw new RuntimeException(e2);
    }
    return null;
  }

  /**
   * Fetches one station (or the stations the server returns for it), writes the active ones
   * through BatchOps.add with Station.SKIP_ON_SYNC, and deletes inactive ones. Returns
   * Bundle.EMPTY on success or null on failure or an empty result.
   */
  private Bundle updateStationData(Station station) {
    try {
      StationListParser parser = new StationListParser(station.countryId, app.getLang());
      String stationApi = app.stationUrl(station);
      Bundle response = request(new URL(stationApi), null, parser, false);
      if (response == null) {
        return null;
      }
      final Collection<Station> stationList = parser.getStations();
      if (stationList.isEmpty()) {
        return null;
      }
      Uri stationUri = ContentMapper.tableUri("station");
      final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
      for (Station station1: stationList) {
        if (station1.isActive()) {
          ContentValues values = ContentMapper.getInstance().toValues(station1, null, null);
          BatchOps.add(ops, stationUri, values, Station.SKIP_ON_SYNC);
        } else {
          ops.add(ContentProviderOperation.newDelete(ContentMapper.itemUri("station", station1._id)).build());
        }
      }
      getContentResolver().applyBatch("com.renvezo.radiobox.ContentProvider", ops);
      getContentResolver().notifyChange(stationUri, null);
      return Bundle.EMPTY;
    } catch (NetworkErrorException | MalformedURLException e1) {
      Log.w("WorkerService", e1);
    } catch (RemoteException | OperationApplicationException e2) {
      throw new RuntimeException(e2);
    }
    return null;
  }

  /**
   * Logs a listen event for a known station and sends a ping whose response body is not read. It
   * returns null on every path.
   */
  private Bundle sendPing(int stationId) {
    final Station station = ContentMapper.getInstance().query(
            ContentMapper.itemUri("station", stationId), Station.class, this);
    if (station != null) {
      Bundle bundle = new Bundle();
      bundle.putString("content_type", "ping");
      bundle.putString("item_id", String.valueOf(stationId));
      app.getAnalytics().logEvent("select_content", bundle);
      Tracker tracker = app.getTracker();
      tracker.a("listen");
      tracker.a(new HitBuilders.ScreenViewBuilder().a());
      try {
        request(new URL(app.pingUrl(station)), null, null, false);
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
      }
    }
    return null;
  }

  /**
   * Joins the platform Android id and the DeviceIds value with a dash, using empty text for a null
   * part. For example both null give "-".
   */
  private String getDeviceId() {
    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    String deviceId = DeviceIds.get(this);
    return (androidId == null ? "" : androidId) + '-' + (deviceId == null ? "" : deviceId);
  }

  /**
   * Registers the device and its messaging token with the server and stores the token returned. It
   * returns the response, or null when nothing or no token comes back.
   */
  private Bundle registerToken() {
    // Clearing the stored token first means any failure below leaves no token set.
    app.setToken(null);
    try {
      URL url;
      String deviceId = getDeviceId();
      String gcmID = app.getConfig("FCM_SENDER_ID");
      String token = null;
      // A failure to get the messaging token is logged, and registration still goes ahead without
      // the gcmid field.
      try {
        token = FirebaseInstanceId.getInstance().getToken(gcmID, "FCM");
      } catch (IOException | SecurityException e) {
        Log.w("WorkerService", e);
      }
      String locale = Locale.getDefault().getLanguage();
      Log.v("WorkerService", "FCM: deviceId " + deviceId + "; token received: " + !TextUtils.isEmpty(token));
      // Values are URL-encoded as UTF-8 to form a form-encoded body matching the Content-Type set
      // in request.
      StringBuilder sb = new StringBuilder();
      sb.append("platform=android")
          .append("&sdk=").append(Build.VERSION.SDK_INT)
          .append("&app=").append(148)
          .append("&deviceId=").append(URLEncoder.encode(deviceId, "UTF-8"));
      if (!TextUtils.isEmpty(token)) {
        sb.append("&gcmid=").append(URLEncoder.encode(token, "UTF-8"));
      }
      if (!TextUtils.isEmpty(locale)) {
        sb.append("&language=").append(URLEncoder.encode(locale, "UTF-8"));
      }
      byte[] postData = sb.toString().getBytes();
      BundleParser parser = new BundleParser();
      url = new URL(app.registerUrl());
      Bundle response = request(url, postData, parser, false);
      if (response == null) {
        return null;
      }
      String radioboxToken = response.getString("token");
      if (TextUtils.isEmpty(radioboxToken)) {
        return null;
      }
      Log.v("WorkerService", "RadioBox Token received");
      app.setToken(radioboxToken);
      return response;
    } catch (NetworkErrorException | UnsupportedEncodingException | MalformedURLException e1) {
      Log.w("WorkerService", e1);
    }
    return null;
  }


  /**
   * Finds a country id by trying, in order, CountryHint.countryCode, four IP lookup services and
   * finally the device locale. Each step runs only while the result is still empty, and 0 is
   * returned when all of them fail.
   */
  private int detectCountryId() {
    String country = CountryHint.countryCode;
    if (TextUtils.isEmpty(country)) {
      try {
        country = request(new URL("https://onlineradiobox.com/json/ip"), null, new IpLocationParser(), false);
        Log.v("WorkerService", "https://onlineradiobox.com/json/ip: " + country);
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
      }
    }
    if (TextUtils.isEmpty(country)) {
      try {
        country = request(new URL("http://ip-api.com/json"), null, new IpLocationParser(), false);
        Log.v("WorkerService", "http://ip-api.com/json: " + country);
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
      }
    }
    if (TextUtils.isEmpty(country)) {
      try {
        country = request(new URL("http://freegeoip.net/json/"), null, new IpLocationParser(), false);
        Log.v("WorkerService", "http://freegeoip.net/json/: " + country);
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
      }
    }
    if (TextUtils.isEmpty(country)) {
      try {
        country = request(new URL("http://geoip.nekudo.com/api/"), null, new GeoIpParser(), false);
        Log.v("WorkerService", "http://geoip.nekudo.com/api/: " + country);
      } catch (NetworkErrorException | MalformedURLException e1) {
        Log.w("WorkerService", e1);
      }
    }
    if (TextUtils.isEmpty(country)) {
      String rawCountry;
      // From API level N the first entry of the locale list is used, and an empty list counts as
      // no country.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        LocaleList localeList = getResources().getConfiguration().getLocales();
        rawCountry = localeList.isEmpty() ? null : localeList.get(0).getCountry();
      } else {
        //noinspection deprecation
        rawCountry = getResources().getConfiguration().locale.getCountry();
      }
      // Only a two-letter country code is accepted, in lower case. For example "DE" becomes "de".
      if (rawCountry != null && rawCountry.length() == 2) {
        country = rawCountry.toLowerCase();
      }
      Log.v("WorkerService", "locale.getCountry(): " + country);
    }
    return TextUtils.isEmpty(country) ? 0 : app.countryIdFor(country);
  }


  /**
   * Performs one HTTP request, POSTing postData when given, and returns the parser's result, or
   * null when no parser is given. Every failure surfaces as NetworkErrorException.
   */
  private <T> T request(URL url, byte[] postData, ResponseParser<T> parser, boolean retry) throws NetworkErrorException {
    HttpURLConnection urlConnection = null;
    Log.v("WorkerService", "Loading: " + url.toString());
    try {
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setConnectTimeout(10000);
      urlConnection.setReadTimeout(20000);
      // Redirects are not followed, so a 3xx reply falls into the error branch below.
      urlConnection.setInstanceFollowRedirects(false);
      urlConnection.setUseCaches(false);
      // With no parser the body is never read, so input is turned off.
      if (parser == null) {
        urlConnection.setDoInput(false);
      }

      if(postData != null) {
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setDoOutput(true);
        // Fixed-length streaming sends the body with a Content-Length matching the bytes written.
        urlConnection.setFixedLengthStreamingMode(postData.length);
        urlConnection.getOutputStream().write(postData);
      }

      int responseCode = -1;
      try {
        // A failure to read the status gets one retry through a fresh call with retry true. A
        // second IOException is rethrown and handled by the outer catch.
        responseCode = urlConnection.getResponseCode();
      } catch (IOException | NumberFormatException e) {
        if (retry) {
          throw e;
        } else {
          Log.d("WorkerService", "Connection lost. Try reconnect ...");
          return request(url, postData, parser, true);
        }
      }
      // Only 200 and 202 succeed. For example a 404 shows a toast and throws with text such as
      // "404 Not Found".
      if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED) {
        String errorText = responseCode + " " + urlConnection.getResponseMessage();
        showError(errorText);
        throw new NetworkErrorException(errorText);
      }
      if (parser == null) {
        return null;
      }
      InputStream in = urlConnection.getInputStream();
      final BufferedInputStream in1 = new BufferedInputStream(in);
      // The body is decoded as UTF-8 and passed to the parser as a streaming JSON reader.
      final JsonReader reader = new JsonReader(new InputStreamReader(in1, "UTF-8"));
      try {
        Log.v("WorkerService", "Encoding: " + url.toString());
        return parser.parse(reader);
      } finally {
        try {
          // Errors while closing are swallowed so they cannot replace the parse result or the
          // original exception.
          reader.close();
        } catch (Throwable ignored) { }
      }
    } catch (IOException e) {
      // IOExceptions from connecting, writing or parsing all become NetworkErrorException, so
      // callers handle one checked type.
      showError(e.getMessage());
      throw new NetworkErrorException(e.getMessage(), e);
    } finally {
      if (urlConnection != null) {
        // The connection is released on every exit.
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Logs the message and shows a generic network error toast; the message only decides whether the
   * toast appears, since a null message skips it.
   */
  private void showError(final String message) {
    Log.i("WorkerService", "Error: " + message);
    try {
      // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public final void run() {
          final Context context = getApplicationContext();
          if (context != null && message != null) {
            try {
              // A Toast needs a Looper on its thread, so it is shown on the main thread, whose
              // Looper keeps running; no thread is left behind.
              Toast.makeText(context, R.string.networkError, Toast.LENGTH_SHORT).show();
            } catch (Throwable e2) {
              /* ignored */
            }
          }
        }
      });
    } catch (Exception e1) {
      // A failure to post the runnable is only logged, so the error reporting cannot break the
      // request that triggered it.
      Log.w("WorkerService", e1);
    }
  }
}
