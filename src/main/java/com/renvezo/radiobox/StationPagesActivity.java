/*
 * Shows one radio station as swipeable tab pages and lets the user play or stop it, step through a
 * play list, or open it in another app. The station comes from the launching intent as an id, a
 * parcel or a country/alias deep link. A background worker is asked to refresh it, and a cursor
 * loader reads it; both the loader result and the worker's broadcast end in setStation, which
 * fills the pages and may start playback on its own. Playback runs through a MediaBrowserCompat
 * connection to PlaybackService, whose controller callbacks keep the main fab, subtitle, play list
 * and sleep-timer text current. Once playback started from the fab reaches STATE_PLAYING, an
 * interstitial waterfall walks the configured order, handing each entry to its network's loader.
 */
package com.renvezo.radiobox;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewpager.widget.ViewPager;

import com.renvezo.radiobox.adapter.StationTabsAdapter;
import com.renvezo.radiobox.ads.BannerAds;
import com.renvezo.radiobox.ads.InterstitialActivity;
import com.renvezo.radiobox.fragment.TimerDialogFragment;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.player.AlarmManager;
import com.renvezo.radiobox.player.PlaybackService;
import com.google.android.gms.ads.k;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class StationPagesActivity extends AppCompatActivity
    implements View.OnClickListener, LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener,
    DialogInterface.OnClickListener {

  private static final String TAG = "StationPagesActivity";

  private MediaBrowserCompat mediaBrowser;
  private MediaControllerCompat mediaController;
  private ActionBar actionBar;
  private com.renvezo.radiobox.util.ViewPager viewPager;
  private TabLayout tabLayout;
  private StationTabsAdapter pagerAdapter;
  private LoaderManager loaderManager;
  private ViewGroup alarmContainer;
  private ViewGroup timerContainer;
  private TextView alarmText;
  private TextView timerText;
  private FloatingActionButton mainFab;
  private FloatingActionButton nextFab;
  private FloatingActionButton prevFab;
  private ImageView loadingIcon;
  private ProgressBar progressBar;
  private MediaRouteCallback mediaRouteCallback;
  /**
   * Application subclass that supplies remote config values, analytics, ad counters and settings
   * to every part of this screen.
   */
  private Application app;
  private Handler handler;
  private LocalBroadcastManager localBroadcastManager;

  // set between onSaveInstanceState and onPostResume, when dialogs must not be shown
  private boolean stateSaved;

  // deep link: country code and alias of the station
  private String country;
  private String alias;
  /**
   * Station currently shown; null until it arrives in the intent parcel, from the loader or from a
   * worker broadcast.
   */
  private Station station;
  /**
   * Id of the shown station; 0 when the activity was opened by a deep link and the station row is
   * not known yet, which makes onCreateLoader fall back to the country/alias query.
   */
  private int stationId;
  /**
   * City name cached for the city id in currentCityId, so updateTitle starts a CityLoaderTask only
   * when the station's city differs from the cached one.
   */
  private String cityName;
  private int currentCityId;

  // stations for prev/next navigation
  private int[] playList;

  // station whose position in playList is used for prev/next navigation
  private int parentId;

  /**
   * Wall-clock end of the sleep timer in milliseconds, read from the playback state extras; 0 or a
   * past time hides the countdown.
   */
  private long timerEndTime;
  /**
   * Whether playback should start on its own once both the controller and the station id are
   * ready; autoPlayIfNeeded clears it after the first attempt, so later callbacks never restart
   * playback.
   */
  private boolean autoStart = true;
  /**
   * Set when the fab starts playback and cleared when STATE_PLAYING arrives, which is what
   * triggers the interstitial; onStop and onDestroy also clear it so a late state change shows
   * nothing.
   */
  private boolean playPending;

  private boolean adsDisabled;
  k adMobContentCallback;
  com.google.android.gms.ads.v.a_2 adMobAd;
  /**
   * Entries of the STATION_INTERSTITIAL_ORDER remote string, tried from left to right by the
   * waterfall; each entry starts with one of the InterstitialType keys and names a remote value
   * that holds the platform id.
   */
  private String[] interstitialOrder;
  /**
   * Order key of the interstitial last shown, kept only when AD_BANNER_SKIP_TYPE is on; the next
   * waterfall skips that entry one time and then clears this field.
   */
  private String shownInterstitial;

  /**
   * Writes to logcat and also to the Crashlytics log, so the message appears with any later crash
   * report.
   */
  private static void log(int priority, String msg) {
    Log.println(priority, TAG, msg);
    FirebaseCrashlytics.getInstance().log(priority + "/" + TAG + ": " + msg);
  }

  /**
   * Starts the interstitial waterfall from its first entry: the NONE key makes
   * onInterstitialAdFailedToLoad begin its search before index 0 instead of after a failed key.
   * Nothing happens when the application says no interstitial may be shown now.
   */
  static void showLoadingInterstitial(StationPagesActivity activity) {
    if (activity.app.canShowInterstitial()) {
      activity.onInterstitialAdFailedToLoad("NONE", 0, "loading...");
    }
  }

  /**
   * Loads a City by id off the main thread and passes it to onCityLoaded; the activity is held
   * through a WeakReference, so a task still running does not keep a closed activity in memory.
   */
  private static class CityLoaderTask extends AsyncTask {
    private final WeakReference<StationPagesActivity> activityRef;

    public CityLoaderTask(StationPagesActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Runs on a worker thread; it expects exactly one Integer city id and returns null when the
     * activity is already gone.
     */
    @Override protected Object doInBackground(Object[] objects) {
      Integer[] values = (Integer[]) objects;
      StationPagesActivity activity = activityRef.get();
      return activity == null ? null : (City) ContentHelper.getInstance()
          .loadObject(ContentHelper.getItemUri("city", values[0].intValue()), City.class, activity);
    }

    @Override protected void onPostExecute(Object o) {
      City city = (City) o;
      super.onPostExecute(city);

      StationPagesActivity activity = activityRef.get();
      // Skips delivery once the activity has been collected or is finishing, because onCityLoaded
      // writes to its action bar.
      if (activity == null || activity.isFinishing()) return;

      onCityLoaded(activity, city);
    }
  }

  /**
   * Reacts to the connection with PlaybackService: a connection builds a fresh controller, and a
   * suspension detaches the controller from the activity.
   */
  private class MediaBrowserCallback extends MediaBrowserCompat.ConnectionCallback {

    @Override public void onConnected() {
      log(Log.VERBOSE, "onConnected");
      connectMediaController(StationPagesActivity.this);
    }

    @Override public void onConnectionFailed() {
      log(Log.INFO, "onConnectionFailed");
    }

    @Override public void onConnectionSuspended() {
      log(Log.VERBOSE, "onConnectionSuspended");
      MediaControllerCompat.setMediaController(StationPagesActivity.this, null);
    }
  }

  /**
   * Runs on each browser connection. Any earlier controller loses its callback first, so the
   * callback is never registered twice. A new controller is then built from the session token, the
   * current metadata and state are replayed into the callback so the screen matches the session
   * before any change arrives, and auto start is tried last because it needs the controller.
   */
  static void connectMediaController(StationPagesActivity activity) {
    MediaControllerCompat controller = activity.mediaController;
    if (controller != null) {
      controller.unregisterCallback(activity.mediaControllerCallback);
      activity.mediaController = null;
    }

    MediaSessionCompat.Token token = activity.mediaBrowser.getSessionToken();

    activity.mediaController = new MediaControllerCompat(activity, token);
    activity.mediaController.registerCallback(activity.mediaControllerCallback);
    MediaControllerCompat.setMediaController(activity, activity.mediaController);

    // The callback fires only on later changes, so without this replay the fab and subtitle would
    // stay stale until the service next changes its state.
    activity.mediaControllerCallback.onMetadataChanged(activity.mediaController.getMetadata());
    activity.mediaControllerCallback.onPlaybackStateChanged(activity.mediaController.getPlaybackState());

    activity.autoPlayIfNeeded();
  }

  /**
   * updateTimerText reposts this tick itself, so the countdown keeps refreshing until onStop or a
   * new playback state removes it.
   */
  private final Runnable timerTick = () -> updateTimerText();

  private final MediaControllerCallback mediaControllerCallback = new MediaControllerCallback();

  /**
   * Mirrors the service session on this screen. Metadata updates the subtitle, fills a missing
   * play list and bumps the session counter; playback state updates the fab, subtitle and timer
   * and fires the pending interstitial.
   */
  private class MediaControllerCallback extends MediaControllerCompat.Callback {

    @Override public void onMetadataChanged(MediaMetadataCompat metadata) {
      log(Log.VERBOSE, "onMetadataChanged");
      if (station != null) {
        updateTitle(station);
      }
      if (metadata != null) {
        // Only adopts the service's play list when the intent carried none, so a list passed in
        // explicitly is never replaced. For example "12,40,7" becomes [12, 40, 7], and
        // updateNavButtons then shows the prev and next buttons.
        if (playList == null) {
          String playListStr = metadata.getString("com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST_STR");
          if (!TextUtils.isEmpty(playListStr)) {
            String[] playListStrings = playListStr.split(",");
            int[] newPlayList = new int[playListStrings.length];
            for (int i = 0; i < playListStrings.length; i++) {
              newPlayList[i] = Integer.parseInt(playListStrings[i]);
            }
            playList = newPlayList;
            updateNavButtons();
          }
        }

        String stationId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if (!TextUtils.isEmpty(stationId)) {
          int stationIdInt = Integer.parseInt(stationId);
          // Only positive media ids are counted towards the session counter.
          if (stationIdInt > 0) {
            app.setSessionCounter(stationIdInt);
          }
        }
      }
    }

    @Override public void onPlaybackStateChanged(PlaybackStateCompat state) {
      log(Log.VERBOSE, "onPlaybackStateChanged: " + (state != null ? state.getState() : "null"));

      refreshFabForPlayback();

      if (station != null) {
        updateTitle(station);
      }

      // The end time is read only when the timer views exist, which depends on
      // TIMER_ALARM_ENABLED; state without extras means no timer. The pending tick is removed
      // before updateTimerText so that only one repeating tick stays posted.
      if (state != null && timerText != null) {
        Bundle extras = state.getExtras();
        if (extras != null) {
          timerEndTime = extras.getLong("com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME");
        } else {
          timerEndTime = 0L;
        }
        handler.removeCallbacks(timerTick);
        updateTimerText();
      }

      // playback requested from the fab has started
      if (playPending && state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
        // Cleared before the waterfall starts, so a second STATE_PLAYING from the same play
        // request does not show another interstitial.
        playPending = false;
        showLoadingInterstitial(StationPagesActivity.this);
      }
    }

    @Override public void onSessionDestroyed() {
      log(Log.INFO, "onSessionDestroyed");
      // The session is gone, so the fab switches to the error look (the popup icon for external
      // stations) until a new connection replays the real state.
      updateFabForState(PlaybackStateCompat.STATE_ERROR);
    }
  }

  /**
   * Shows the cast button only while a remote-playback route other than the default one is
   * available, and checks again on every provider or route change while discovery runs between
   * onStart and onStop.
   */
  private static class MediaRouteCallback extends MediaRouter.Callback {
    /**
     * Built once and shared with the MediaRouteDiscoveryFragment set up in onCreate, so the button
     * and the discovery use the same category.
     */
    private static final MediaRouteSelector routeSelector;
    static {
      MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
      builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
      routeSelector = builder.build();
    }

    private final MediaRouteButton routeButton;
    private final MediaRouter mediaRouter;

    public MediaRouteCallback(Context context, MediaRouteButton routeButton) {
      this.routeButton = routeButton;
      this.routeButton.setRouteSelector(routeSelector);
      mediaRouter = MediaRouter.getInstance(context);
    }

    private void updateButtonVisibility() {
      boolean hasRoute = mediaRouter.isRouteAvailable(routeSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
      routeButton.setVisibility(hasRoute ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility at once, so the button is correct before the first router callback, and
     * then listens with no extra flags.
     */
    public void startDiscovery() {
      updateButtonVisibility();
      mediaRouter.addCallback(routeSelector, this, 0);
    }

    public void stopDiscovery() {
      mediaRouter.removeCallback(this);
    }

    @Override public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
      updateButtonVisibility();
    }

    @Override public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
      updateButtonVisibility();
    }

    @Override public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
      updateButtonVisibility();
    }

    @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      updateButtonVisibility();
    }

    @Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      updateButtonVisibility();
    }

    @Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      updateButtonVisibility();
    }

    @Override public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
      updateButtonVisibility();
    }

    @Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
      updateButtonVisibility();
    }

    @Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
      updateButtonVisibility();
      updateButtonVisibility();
    }
  }

  /**
   * Opens the station's external URL in whatever app handles it; without a station or a URL it
   * quietly does nothing.
   */
  private void openExternalUrl() {
    if (station == null) {
      return;
    }
    String url = app.getExternalUrl(station);
    if (TextUtils.isEmpty(url)) {
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException exception) {
      // Raised when the protocol isn't supported
      Toast.makeText(this, "The protocol isn't supported.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sets up views, action bar extras and ad listeners before handleIntent runs, and starts the
   * station loader only afterwards, because onCreateLoader reads the id or deep link that
   * handleIntent stores.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_station_pages);

    Intent intent = getIntent();
    // With no intent nothing below runs, so fields such as app, handler and the media browser stay
    // null.
    if (intent == null) return;

    log(Log.VERBOSE, "onCreate: #" + intent.getIntExtra(KEY_STATION_ID, 0) + ": " + intent.getExtras());
    Log.v(TAG, "onCreate: savedInstanceState: " + savedInstanceState);

    app = (Application) getApplication();
    mediaBrowser = new MediaBrowserCompat(this,
        new ComponentName(this, PlaybackService.class), new MediaBrowserCallback(), null);
    handler = new Handler();

    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0.0F);
    }

    viewPager = findViewById(R.id.viewPager);
    viewPager.addOnPageChangeListener(this);
    tabLayout = findViewById(R.id.slidingTabs);
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.addOnTabSelectedListener(this);
    progressBar = findViewById(R.id.progress);

    if (actionBar != null) {
      // show the custom view
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(R.layout.actionbar_custom);
      View actionBarView = actionBar.getCustomView();

      // Timer and alarm views exist only when this remote flag is on; the places that use them
      // check timerText or alarmText for null first.
      if (app.getRemoteBoolean("TIMER_ALARM_ENABLED")) {
        timerText = actionBarView.findViewById(R.id.timer);
        timerContainer = actionBarView.findViewById(R.id.timerContainer);
        timerContainer.setOnClickListener(this);
        timerContainer.setVisibility(View.VISIBLE);
        alarmText = actionBarView.findViewById(R.id.alarm);
        alarmContainer = actionBarView.findViewById(R.id.alarmContainer);
        alarmContainer.setOnClickListener(this);
        alarmContainer.setVisibility(View.VISIBLE);

        updateAlarmView(AlarmManager.readAlarm(this));
      }

      // If the cast setup throws IllegalStateException, the button is hidden and
      // mediaRouteCallback is nulled, so onStart and onStop skip route discovery.
      if (!app.getRemoteBoolean("CAST_DISABLED")) {
        MediaRouteButton mediaRouteButton = actionBarView.findViewById(R.id.media_route_button);
        try {
          mediaRouteButton.setVisibility(View.VISIBLE);
          mediaRouteCallback = new MediaRouteCallback(StationPagesActivity.this, mediaRouteButton);

          FragmentManager fragmentManager = getSupportFragmentManager();
          String DISCOVERY_FRAGMENT_TAG = "com.renvezo.radiobox.StationPagesActivity.DiscoveryFragment";
          // keeps route discovery alive while the activity exists
          MediaRouteDiscoveryFragment frag =
              (MediaRouteDiscoveryFragment) fragmentManager.findFragmentByTag(DISCOVERY_FRAGMENT_TAG);
          // Reuses the fragment found by its tag after the activity is re-created, so only one
          // discovery fragment is ever attached.
          if (frag == null) {
            frag = new MediaRouteDiscoveryFragment();
            frag.setRouteSelector(MediaRouteCallback.routeSelector);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(frag, DISCOVERY_FRAGMENT_TAG);
            transaction.commit();
          } else {
            frag.setRouteSelector(MediaRouteCallback.routeSelector);
          }
        } catch (IllegalStateException exception) {
          Log.w(TAG, exception);
          FirebaseCrashlytics.getInstance().recordException(exception);
          mediaRouteButton.setVisibility(View.GONE);
          mediaRouteCallback = null;
        }
      }
    }

    mainFab = findViewById(R.id.mainFab);
    mainFab.setOnClickListener(this);
    // Before Lollipop a separate loadingIcon view carries the spinner; from Lollipop on it stays
    // null, and updateFabForState spins the fab itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      loadingIcon = findViewById(R.id.loadingIcon);
      loadingIcon.setOnClickListener(this);
    }
    nextFab = findViewById(R.id.nextFab);
    nextFab.setOnClickListener(this);
    prevFab = findViewById(R.id.prevFab);
    prevFab.setOnClickListener(this);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    localBroadcastManager.registerReceiver(updateReceiver, receiverFilter);

    // May be null; the play list is then taken later from the service metadata in
    // onMetadataChanged.
    playList = intent.getIntArrayExtra(KEY_PLAY_LIST);
    updateNavButtons();

    adsDisabled = app.isAdsDisabled();
    interstitialOrder = app.getRemoteString("STATION_INTERSTITIAL_ORDER", null).split(",");
    // Each network's listener is created only when interstitials are allowed and that network has
    // an id, and MoPub also needs KitKat; the waterfall passes over a network whose listener is
    // null.
    if (!adsDisabled) {
      boolean showInterstitial = shouldShowInterstitial();

      String adUnitId = app.getRemoteString("AM_INTERSTITIAL_UNIT_ID", null);
      if (showInterstitial && !TextUtils.isEmpty(adUnitId)) {
        adMobContentCallback = new AdMobContentCallback(this);
      }

      String moPubAdUnitId = app.getRemoteString("MP_INTERSTITIAL_UNIT_ID", null);
      if (showInterstitial && !TextUtils.isEmpty(moPubAdUnitId)
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        moPubListener = new MoPubInterstitialListener(this);
      }

      String inMobiAccountId = app.getRemoteString("INMOBI_ACCOUNT_ID", null);
      long inMobiPlacementId = app.getRemoteNumber("IM_INTERSTITIAL_PLACEMENT_ID", null);
      if (showInterstitial && !TextUtils.isEmpty(inMobiAccountId) && inMobiPlacementId != 0) {
        inMobiListener = new InMobiInterstitialListener(this);
      }
    }

    handleIntent(intent, savedInstanceState);

    loaderManager = LoaderManager.getInstance(this);
    // Loader 3 is the station loader; onCreateLoader and onLoadFinished handle only this id.
    loaderManager.initLoader(3, null, this);

    app.fetchConfig();
  }

  @Override protected void onNewIntent(Intent intent) {
    log(Log.VERBOSE, "onNewIntent: #" + intent.getIntExtra(KEY_STATION_ID, 0) + ": " + intent.getExtras());
    Log.v(TAG, "onNewIntent: getIntent(): #" + getIntent().getIntExtra(KEY_STATION_ID, 0) + ": " + getIntent().getExtras());
    super.onNewIntent(intent);

    // A new intent with a station may auto start it again. A new intent without a station keeps
    // the current one and turns off auto start, so reopening the activity doesn't restart playback.
    if (intent.getIntExtra(KEY_STATION_ID, 0) > 0) {
      setIntent(intent);
      autoStart = true;
    } else if (getIntent().getIntExtra(KEY_STATION_ID, 0) > 0) {
      intent = getIntent();
      autoStart = false;
    }

    handleIntent(intent, null);
    // Restarts the loader so onCreateLoader sees the new station id or deep link; the null checks
    // cover the case where onCreate returned early.
    if (loaderManager != null && loaderManager.getLoader(3) != null) {
      loaderManager.restartLoader(3, null, this);
    }
  }

  /**
   * After this point the fragment manager can show dialogs again, so the timer dialog is allowed
   * from here on.
   */
  @Override protected void onPostResume() {
    super.onPostResume();
    stateSaved = false;
  }

  @Override protected void onResume() {
    super.onResume();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Saves autoStart, so handleIntent restores it after re-creation instead of deriving it from the
   * intent again.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    outState.putBoolean(KEY_AUTO_START, autoStart);
    super.onSaveInstanceState(outState);
    stateSaved = true;
  }

  /**
   * Connects to PlaybackService each time the screen becomes visible; a connection that already
   * exists throws IllegalStateException and is dropped and opened again.
   */
  @Override protected void onStart() {
    super.onStart();

    try {
      mediaBrowser.connect();
    } catch (IllegalStateException e) {
      // already connected: reconnect
      Log.w(TAG, e);
      FirebaseCrashlytics.getInstance().recordException(e);
      mediaBrowser.disconnect();
      mediaBrowser.connect();
    }

    if (mediaRouteCallback != null) {
      mediaRouteCallback.startDiscovery();
    }

    if (isIndexable()) {
      com.google.firebase.m.f_2.b(this).c(createViewEvent());
    }
  }

  /**
   * Undoes onStart. The controller callback is removed before disconnecting, so no update reaches
   * the screen after stop. With the controller now null, refreshFabForPlayback hides the fab. Any
   * pending interstitial, ad listener and timer tick are cancelled, and route discovery stops.
   */
  @Override protected void onStop() {
    MediaControllerCompat controller = mediaController;
    if (controller != null) {
      controller.unregisterCallback(mediaControllerCallback);
      mediaController = null;
    }

    try {
      mediaBrowser.disconnect();
    } catch (RuntimeException e) {
      Log.w(TAG, e);
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    refreshFabForPlayback();
    playPending = false;

    if (adMobAd != null) {
      adMobAd.c(null);
    }
    if (moPubInterstitial != null) {
      moPubInterstitial.setInterstitialAdListener(null);
    }

    handler.removeCallbacks(timerTick);

    if (mediaRouteCallback != null) {
      mediaRouteCallback.stopDiscovery();
    }

    if (isIndexable()) {
      com.google.firebase.m.f_2.b(this).a(createViewEvent());
    }

    super.onStop();
  }

  /**
   * Unregisters the receiver registered in onCreate and destroys any MoPub interstitial still
   * held.
   */
  @Override protected void onDestroy() {
    localBroadcastManager.unregisterReceiver(updateReceiver);
    playPending = false;
    if (adMobAd != null) {
      adMobAd.c(null);
    }
    if (moPubInterstitial != null) {
      moPubInterstitial.setInterstitialAdListener(null);
    }
    if (moPubInterstitial != null) {
      moPubInterstitial.destroy();
    }
    super.onDestroy();
  }

  /**
   * Before Lollipop the media play key is forwarded to the controller by hand; if the controller
   * handles it, the event is consumed here.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      MediaControllerCompat controller = mediaController;
      if (controller != null && controller.dispatchMediaButtonEvent(event)) {
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  private static final String KEY_STATION_ID = "com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID";
  private static final String KEY_PARENT_ID = "com.renvezo.radiobox.StationPagesActivity.KEY_PARENT_ID";
  private static final String KEY_PLAY_LIST = "com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST";
  private static final String KEY_AUTO_START = "com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START";

  /**
   * Resets the station fields from an intent and parses a deep link whose path starts with a
   * country and an alias, so /de/radio-x gives country "de" and alias "radio-x". It then asks for
   * a refresh, settles autoStart and shows at once a station that came as a parcel.
   */
  private void handleIntent(Intent intent, Bundle savedInstanceState) {
    progressBar.setVisibility(View.VISIBLE);

    if (isIndexable()) {
      com.google.firebase.m.f_2.b(this).a(createViewEvent());
    }

    this.stationId = intent.getIntExtra(KEY_STATION_ID, 0);
    // With no parent id the station is its own parent, so prev/next navigation is counted from
    // this station's place in the play list.
    this.parentId = intent.getIntExtra(KEY_PARENT_ID, this.stationId);
    station = intent.getParcelableExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION");
    country = null;
    alias = null;

    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      Uri uri = intent.getData();
      if (uri != null) {
        List<String> segments = uri.getPathSegments();
        if (segments != null && segments.size() >= 2) {
          country = segments.get(0);
          alias = segments.get(1);
          log(Log.VERBOSE, "ACTION_VIEW: country " + country + "; alias " + alias);
        } else {
          log(Log.VERBOSE, "ACTION_VIEW: " + uri + ": wrong count of segments");
        }
      } else {
        log(Log.VERBOSE, "ACTION_VIEW: empty uri");
      }
    }

    refreshFabForPlayback();

    // Only on a fresh start: a re-created activity keeps its saved autoStart and sends no refresh
    // request. A known id goes to JobService, while a deep link goes to WorkService with the
    // country and alias.
    if (savedInstanceState == null) {
      if (stationId > 0) {
        Intent updateIntent = new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_STATION");
        updateIntent.putExtra("com.renvezo.radiobox.Worker.KEY_STATION_ID", stationId);
        JobService.enqueue(this, updateIntent);
      } else if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(alias)) {
        Intent updateIntent = new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_STATION");
        updateIntent.putExtra("com.renvezo.radiobox.Worker.KEY_COUNTRY_CODE", country);
        updateIntent.putExtra("com.renvezo.radiobox.Worker.KEY_ALIAS", alias);
        WorkService.startWork(this, updateIntent);
      }
      // autoStart stays true only if it was still set (onNewIntent may have cleared it) and the
      // intent asks for it. It is then dropped whenever shouldShowInterstitial is true, so with
      // interstitials enabled playback starts only from the fab.
      if (autoStart) {
        autoStart = intent.getBooleanExtra(KEY_AUTO_START, false);
      }
      if (autoStart) {
        autoStart = !shouldShowInterstitial();
      }
    } else {
      autoStart = savedInstanceState.getBoolean(KEY_AUTO_START);
    }

    if (station != null) {
      populate(station, true);
    }
  }

  /**
   * Opens another station in a new instance of this activity and carries the play list along. The
   * parent id is passed unless it equals the target, so prev/next keeps counting from the parent's
   * place. Nothing happens if the target is already shown.
   */
  public void gotoSubstation(int subStationId) {
    if (station != null && subStationId == station._id) {
      Log.i(TAG, "gotoSubstation: #" + subStationId + " skipped - the same");
      return;
    }
    Log.v(TAG, "gotoSubstation: #" + subStationId);
    Intent intent = new Intent(this, StationPagesActivity.class);
    intent.putExtra(KEY_STATION_ID, subStationId);
    if (parentId > 0 && parentId != subStationId) {
      intent.putExtra(KEY_PARENT_ID, parentId);
    }
    intent.putExtra(KEY_PLAY_LIST, playList);
    startActivity(intent);
  }

  /**
   * Handles every clickable view. Each click that is handled ends in one select_content analytics
   * event, with "timer" as the default type; clicks on unknown views return before logging.
   */
  @Override public void onClick(View view) {
    String contentType = "timer";
    switch (view.getId()) {
      case R.id.alarmContainer:
        Log.v(TAG, "ALARM");
        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        alarmIntent.putExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", stationId);
        startActivity(alarmIntent);
        contentType = "alarm";
        break;

      case R.id.loadingIcon:
      case R.id.mainFab:
        Pair<MediaMetadataCompat,PlaybackStateCompat> pair = getPlaybackPair(stationId);
        // The fab acts as stop only when the current session belongs to this station and allows
        // ACTION_PAUSE.
        boolean isPlaying = pair != null && (pair.second.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0;
        if (isPlaying) {
          // stop streaming
          if (mediaController != null) {
            mediaController.getTransportControls().stop();
          }
          contentType = "stopFab";
        } else if (station != null && station.isExternal()) {
          if (!app.isAlwaysOpenExternal()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.externalDescription);
            builder.setPositiveButton(R.string.browse, this);
            builder.setNeutralButton(R.string.always, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.create().show();
          } else {
            openExternalUrl();
            Bundle params = new Bundle();
            params.putString("content_type", "alwaysExternal");
            params.putString("item_id", String.valueOf(stationId));
            app.getAnalytics().logEvent("select_content", params);
          }
          contentType = "externalFab";
        } else if (stationId > 0 && mediaController != null) {
          playStation();
          playPending = true;
          contentType = "playFab";
        } else {
          contentType = "noneFab";
        }
        break;

      case R.id.nextFab:
        Log.v(TAG, "onClick: nextFab");
        gotoAdjacentStation(1);
        contentType = "nextFab";
        break;

      case R.id.prevFab:
        Log.v(TAG, "onClick: prevFab");
        gotoAdjacentStation(-1);
        contentType = "prevFab";
        break;

      case R.id.timerContainer:
        Log.v(TAG, "TIMER");
        // a dialog can't be shown after the state was saved
        if (!stateSaved && !isFinishing()) {
          new TimerDialogFragment().show(getSupportFragmentManager(), "timer");
        }
        break;

      default:
        return;
    }
    Bundle params = new Bundle();
    params.putString("content_type", contentType);
    params.putString("item_id", String.valueOf(stationId));
    app.getAnalytics().logEvent("select_content", params);
  }

  /**
   * When this station is in the session, the new heart rating goes through the controller so the
   * service applies it. Otherwise the flag is saved on a background thread and, if a pair token
   * exists, queued for sync through JobService.
   */
  public void toggleStarred() {
    if (station == null) {
      return;
    }
    Pair<MediaMetadataCompat, PlaybackStateCompat> pair = getPlaybackPair(stationId);
    if (pair != null) {
      RatingCompat newRating = RatingCompat.newHeartRating(!station.starred);
      mediaController.getTransportControls().setRating(newRating);
    } else {
      // The station is copied to a local, so the thread keeps working on this station even if
      // setStation replaces the field meanwhile.
      final Station station = this.station;
      Runnable runnable = () -> {
        boolean newStarred = !station.starred;
        station.saveStarred(newStarred, StationPagesActivity.this);
        if (app.hasPairToken()) {
          JobService.enqueue(StationPagesActivity.this,
              Intents.updateStarred(station._id, newStarred));
        }
      };
      new Thread(runnable).start();
    }
    Bundle params = new Bundle();
    params.putString("content_type", "toggleStarred");
    params.putString("item_id", String.valueOf(stationId));
    app.getAnalytics().logEvent("select_content", params);
  }

  /**
   * Called both when the controller connects and when a station arrives, so playback starts once
   * both are ready. External stations never start on their own and keep autoStart set. For the
   * rest, autoStart is cleared before the state check, and nothing is sent if the session already
   * allows pause.
   */
  private void autoPlayIfNeeded() {
    if (stationId > 0 && autoStart && mediaController != null) {
      if (station != null && station.isExternal()) {
        return;
      }
      autoStart = false;
      PlaybackStateCompat pbState = mediaController.getPlaybackState();
      if (pbState != null && (pbState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
        // already playing
        return;
      }
      playStation();
    }
  }

  /**
   * Asks the service to play by station id, with the station's fields under a key prefix and the
   * play list in the extras. The station may be null, and then only the id is sent. The fab shows
   * buffering at once instead of waiting for the state callback. The controller must be non-null.
   */
  private void playStation() {
    Bundle extras = new Bundle(2);
    if (station != null) {
      station.saveToBundle(extras, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.");
    }
    if (playList != null) {
      extras.putIntArray("com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST", playList);
    }
    mediaController.getTransportControls().playFromMediaId(String.valueOf(stationId), extras);
    updateFabForState(PlaybackStateCompat.STATE_BUFFERING);
  }

  // metadata and state of the current playback, if it belongs to the given station
  private Pair<MediaMetadataCompat,PlaybackStateCompat> getPlaybackPair(int stationId) {
    if (mediaController == null) return null;

    MediaMetadataCompat metadata = mediaController.getMetadata();
    PlaybackStateCompat playbackState = mediaController.getPlaybackState();
    if (metadata == null || playbackState == null) return null;
    String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    if (TextUtils.isEmpty(mediaId)) return null;
    if (Integer.parseInt(mediaId) != stationId) return null;
    return Pair.create(metadata, playbackState);
  }

  /**
   * Drops results that no longer match the shown station's city, since the station may have
   * changed during the load, and otherwise caches the city for updateTitle.
   */
  static void onCityLoaded(StationPagesActivity activity, City city) {
    if (city == null || activity.station == null || activity.station.cityId != city._id) return;

    activity.currentCityId = city._id;
    activity.cityName = city.name;
    activity.updateTitle(activity.station);
  }

  /**
   * Puts a station on screen: title, subtitle, tab bar, fab and pager. The adapter is created once
   * and later only given the new station; when a station arrives while none was shown and the
   * adapter already exists, the pager jumps back to the first tab.
   */
  private void populate(Station station, boolean isFirstLoad) {
    Log.v(TAG, "_populate: " + station._id);
    if (actionBar != null) {
      actionBar.setTitle(station.name);
      updateTitle(station);
    }

    // The tab bar shows when this status bit is set or the station has an info tab or an extra
    // tab; otherwise only the first page is reachable by swiping.
    boolean showTabs = (station.status & 0x2000) != 0
        || station.hasInfoTab()
        || station.hasExtraTab();
    if (showTabs) {
      tabLayout.setVisibility(View.VISIBLE);
    } else {
      tabLayout.setVisibility(View.GONE);
    }

    refreshFabForPlayback();

    if (pagerAdapter == null) {
      pagerAdapter = new StationTabsAdapter(F(), viewPager, station);
      viewPager.setAdapter(pagerAdapter);
    } else {
      if (isFirstLoad) {
        viewPager.setCurrentItem(0);
      }
      pagerAdapter.setStation(station);
    }
    // tab icons and initial alpha
    if (tabLayout.getVisibility() == View.VISIBLE && pagerAdapter != null) {
      // Tab views are created on demand from station_tab_item. The selected tab gets full opacity
      // and the others 0.64, the same values onTabSelected and onTabUnselected use.
      int tabCount = tabLayout.getTabCount();
      for (int i = 0; i < tabCount; i++) {
        TabLayout.Tab tab = tabLayout.getTabAt(i);
        if (tab == null) continue;

        TextView tabIndicator = (TextView) tab.getCustomView();
        if (tabIndicator == null) {
          tab.setCustomView(R.layout.station_tab_item);
          tabIndicator = (TextView) tab.getCustomView();
        }
        if (tabIndicator != null) {
          tabIndicator.setCompoundDrawablesWithIntrinsicBounds(0, pagerAdapter.getTabIcon(i), 0, 0);
          tabIndicator.setAlpha(tabLayout.getSelectedTabPosition() == i ? 1 : 0.64f);
        }
      }
    }

    progressBar.setVisibility(View.GONE);
  }

  /**
   * While this station is in the session, the subtitle is the service's formatted playback line.
   * Otherwise it shows the cached city plus the frequency, e.g. "Berlin" plus whatever
   * formatFrequency adds after ", ". If the city is not cached, the subtitle is cleared and a
   * CityLoaderTask starts; its onCityLoaded calls back here once the cache is filled.
   */
  private void updateTitle(Station station) {
    Pair<MediaMetadataCompat, PlaybackStateCompat> pair = getPlaybackPair(station._id);
    if (pair != null) {
      CharSequence title = PlaybackService.formatSubtitle(this, pair.second,
          pair.first.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
      actionBar.setSubtitle(title);
    } else {
      // currentCityId starts at 0, so a station whose cityId is also 0 lands here with no name and
      // gets an empty subtitle, with no load started.
      if (currentCityId == station.cityId) {
        if (!TextUtils.isEmpty(cityName)) {
          actionBar.setSubtitle(cityName + Station.formatFrequency(station.frequency, station.status, ", "));
        } else {
          actionBar.setSubtitle(null);
        }
      } else {
        actionBar.setSubtitle(null);
        new CityLoaderTask(this).execute(new Integer[]{station.cityId});
      }
    }
  }

  /**
   * Finds parentId in the play list and opens the entry offset places away, wrapping at both ends.
   * For the list [5, 8, 9] with parent 9 and offset +1, position 3 wraps to playList[0] = 5; with
   * parent 5 and offset -1, position -1 becomes playList[2] = 9. If the parent is missing from the
   * list, the first entry opens. Lists shorter than two do nothing.
   */
  private void gotoAdjacentStation(int offset) {
    if (playList == null || playList.length <= 1) return;

    int destStationId = playList[0];
    for (int j = 0; j < playList.length; j++) {
      int positionId = playList[j];
      if (positionId == parentId) {
        int newPosition = j + offset;
        // wrap around the ends of the list
        destStationId = newPosition < 0
            ? playList[playList.length + newPosition]
            : newPosition >= playList.length ? playList[newPosition - playList.length]
            : playList[newPosition];
        break;
      }
    }

    // No parent id is passed, so the new screen's parent is the destination itself, and the next
    // step counts from there.
    Intent intent = new Intent(this, StationPagesActivity.class);
    intent.putExtra(KEY_STATION_ID, destStationId);
    intent.putExtra(KEY_PLAY_LIST, playList);
    startActivity(intent);
  }

  /**
   * Maps a playback state to the fab's color, icon and spinner. NONE, STOPPED and PAUSED show a
   * play icon (a popup icon for external stations) on the stopped color. PLAYING shows stop, and
   * BUFFERING keeps the orange color and only spins. ERROR uses the theme's colorError, except for
   * external stations. Any other state, or no controller at all, gives a transparent color, which
   * hides the fab.
   */
  @SuppressLint("RestrictedApi")
  private void updateFabForState(int state) {
    int color = R.color.mainOrange;
    boolean isContinueAction = true;
    if (mediaController != null) {
      switch (state) {
        case PlaybackStateCompat.STATE_NONE:
        case PlaybackStateCompat.STATE_STOPPED:
        case PlaybackStateCompat.STATE_PAUSED:
          color = R.color.mainFabBgStopped;
          if (station != null && station.isExternal()) {
            mainFab.setImageResource(R.drawable.ic_popup);
          } else {
            mainFab.setImageResource(R.drawable.ic_play);
          }
          isContinueAction = false;
          break;
        case PlaybackStateCompat.STATE_PLAYING:
          mainFab.setImageResource(R.drawable.ic_stop);
          isContinueAction = false;
          break;
        case PlaybackStateCompat.STATE_BUFFERING:
          break;
        case PlaybackStateCompat.STATE_ERROR:
          if (station != null && station.isExternal()) {
            color = R.color.mainFabBgStopped;
            mainFab.setImageResource(R.drawable.ic_popup);
          } else {
            TypedValue colorErrorValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorError, colorErrorValue, true);
            color = colorErrorValue.resourceId;
            mainFab.setImageResource(R.drawable.ic_sync_problem);
          }
          isContinueAction = false;
          break;
        default:
          color = android.R.color.transparent;
          isContinueAction = false;
          break;
      }
    } else {
      color = android.R.color.transparent;
      isContinueAction = false;
    }

    // INVISIBLE rather than GONE keeps the fab's space in the layout, so the prev/next buttons do
    // not move.
    if (color == android.R.color.transparent) {
      if (loadingIcon != null) {
        loadingIcon.setVisibility(View.GONE);
      }
      mainFab.setVisibility(View.INVISIBLE);
    } else {
      mainFab.setBackgroundTintList(ContextCompat.getColorStateList(this, color));
      mainFab.setVisibility(View.VISIBLE);
    }

    if (loadingIcon != null) {
      if (isContinueAction) {
        // A spin starts only if none is running, so repeated buffering states don't restart the
        // animation.
        if (loadingIcon.getAnimation() == null) {
          mainFab.setImageResource(android.R.color.transparent);
          loadingIcon.setVisibility(View.VISIBLE);
          loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
        }
      } else {
        loadingIcon.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
      }
    } else {
      if (isContinueAction) {
        if (mainFab.getAnimation() == null) {
          mainFab.setImageResource(R.drawable.ic_sync);
          mainFab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
        }
      } else {
        mainFab.clearAnimation();
      }
    }
  }

  /**
   * Prev and next make sense only with at least two stations in the play list.
   */
  @SuppressLint("RestrictedApi")
  private void updateNavButtons() {
    int visibility = playList == null || playList.length <= 1 ? View.GONE : View.VISIBLE;
    prevFab.setVisibility(visibility);
    nextFab.setVisibility(visibility);
  }

  /**
   * Playback of another station is ignored here: the fab shows the stopped look unless the session
   * holds this station.
   */
  private void refreshFabForPlayback() {
    Pair<MediaMetadataCompat, PlaybackStateCompat> pair = getPlaybackPair(stationId);
    if (pair != null) {
      updateFabForState(pair.second.getState());
    } else {
      updateFabForState(PlaybackStateCompat.STATE_NONE);
    }
  }

  /**
   * Shows the minutes left, rounded up, and schedules the next refresh at the next whole-minute
   * boundary of the remaining time. With 150,000 ms left, the delay is 30,000 and the label shows
   * ceil(2.5) = 3. Thirty seconds later, with 120,000 ms left, the delay would be 0; it becomes
   * 60,000, and the interval is trimmed to 60,001, so the label shows 2 for that whole minute.
   * Below 500 ms the label hides and the tick stops.
   */
  private void updateTimerText() {
    long time = System.currentTimeMillis();
    long interval = timerEndTime - time;
    if (interval < 500) {
      timerText.setVisibility(View.GONE);
      timerContainer.setAlpha(0.64f);
    } else {
      // next update at the next whole minute
      long delay = interval % 60000;
      if (delay < 500 && interval >= 60000) {
        delay += 60000;
        interval -= 59999;
      }
      int minutes = (int) Math.ceil(interval / 60000.0);
      timerText.setText(getString(R.string.minutesLeft, minutes));
      timerText.setVisibility(View.VISIBLE);
      timerContainer.setAlpha(1);
      handler.postDelayed(timerTick, delay);
    }
  }

  /**
   * An alarm that is on shows its hour and minute, set on today's date and formatted in the
   * device's time style; without a valid hour and minute only the highlight is shown. An alarm
   * that is off dims the container to 0.64.
   */
  private void updateAlarmView(Bundle alarm) {
    if (AlarmManager.isAlarmOn(alarm)) {
      int hour = alarm.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_HOUR", -1);
      int minute = alarm.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_MINUTE", -1);
      if (hour >= 0 && minute >= 0) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        alarmText.setText(DateUtils.formatDateTime(this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        alarmText.setVisibility(View.VISIBLE);
      } else {
        alarmText.setVisibility(View.GONE);
      }
      alarmContainer.setAlpha(1);
    } else {
      alarmText.setVisibility(View.GONE);
      alarmContainer.setAlpha(0.64f);
    }
  }

  /**
   * Logs the selected tab's id and tells the adapter that a tab was chosen for this station;
   * nothing happens before a station is known.
   */
  @Override public void onPageSelected(int position) {
    if (station == null) return;

    Log.v(TAG, "onPageSelected: " + position);
    long stationTabId = 0;
    if (pagerAdapter != null) {
      stationTabId = pagerAdapter.getItemId(position);
      pagerAdapter.onTabSelected(station);
    }
    Bundle params = new Bundle();
    params.putString("content_type", "stationTab");
    params.putString("item_id", String.valueOf(stationTabId));
    app.getAnalytics().logEvent("select_content", params);
  }

  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

  @Override public void onPageScrollStateChanged(int state) { }

  /**
   * Needs a non-null station; every caller checks isIndexable first, which requires one.
   */
  private com.google.firebase.m.a_2 createViewEvent() {
    final String title = station.name;
    final String url = station.getWebsiteUrl();
    com.google.firebase.m.a_2.a_3 builder = new com.google.firebase.m.a_2.a_3("ViewAction");
    builder.b(title, url);
    return builder.a();
  }

  @Override public void onTabUnselected(TabLayout.Tab tab) {
    TextView tabIndicator = (TextView) tab.getCustomView();
    if (tabIndicator != null) {
      tabIndicator.setAlpha(0.64f);
    }
  }

  @Override public void onTabReselected(TabLayout.Tab tab) {
  }

  /**
   * Keeps the pager in step with the tab bar and gives the chosen tab full opacity.
   */
  @Override public void onTabSelected(TabLayout.Tab tab) {
    viewPager.setCurrentItem(tab.getPosition());
    TextView tabIndicator = (TextView) tab.getCustomView();
    if (tabIndicator != null) {
      tabIndicator.setAlpha(1);
    }
  }

  /**
   * Local broadcasts for alarm changes and station refreshes; registered in onCreate and
   * unregistered in onDestroy.
   */
  private final IntentFilter receiverFilter = new IntentFilter() {
    {
      addAction("com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM");
      addAction("com.renvezo.radiobox.Worker.ACTION_UPDATE_STATION");
    }
  };

  private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (isFinishing()) return;
      String action = intent.getAction();
      if (action == null) return;

      switch (action) {
        // An alarm change updates the alarm view only when the alarm views exist, which depends on
        // TIMER_ALARM_ENABLED.
        case "com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM":
          if (alarmText != null) {
            updateAlarmView(intent.getExtras());
          }
          break;

        case "com.renvezo.radiobox.Worker.ACTION_UPDATE_STATION": {
          Station s = intent.getParcelableExtra("com.renvezo.radiobox.Worker.KEY_STATION");
          if (s == null) return;
          // A refreshed station is taken if its id matches, or if it matches the deep link's
          // country and alias while the id is still unknown; refreshes of any other station are
          // ignored.
          if (s._id == stationId) {
            setStation(s);
          } else if (country != null && alias != null
              && country.equals(s.country) && alias.equals(s.alias)) {
            // station opened by deep link has been fetched
            setStation(s);
          }
          break;
        }
      }
    }
  };

  /**
   * Adopts a freshly loaded station from the loader or the worker broadcast. It treats the station
   * as a first load when none was shown before, and then tries auto start, because a deep-link id
   * may only now be known.
   */
  private void setStation(Station s) {
    boolean wasIndexable = isIndexable();

    Station oldStation = station;
    station = s;
    stationId = s._id;

    populate(s, oldStation == null);
    autoPlayIfNeeded();

    // Runs only when the station has just become indexable, so its name, website, description with
    // search text, and logo are recorded once rather than on every reload.
    if (!wasIndexable && isIndexable()) {
      com.google.firebase.m.i.a_2<com.google.firebase.m.g_2.a_2> builder = new com.google.firebase.m.g_2.a_2();
      String name = station.name;
      if (name == null) {
        throw new NullPointerException("null reference");
      }
      builder.b("name", name);
      builder.c(station.getWebsiteUrl());
      String description = station.description + "\n" + station.searchText;
      if (description == null) {
        throw new NullPointerException("null reference");
      }
      builder.b("description", description);
      String imageUrl = app.getLogoUrl(station);
      if (!TextUtils.isEmpty(imageUrl)) {
        if (imageUrl == null) {
          throw new NullPointerException("null reference");
        }
        builder.b("image", imageUrl);
      }
      com.google.firebase.m.b_2.a(this).b(builder.a());

      com.google.firebase.m.f_2.b(this).c(createViewEvent());
    }
  }

  /**
   * Indexing needs a station with a description and the ENABLE_APP_INDEXING remote flag.
   */
  private boolean isIndexable() {
    return station != null && !TextUtils.isEmpty(station.description)
        && app.getRemoteBoolean("ENABLE_APP_INDEXING");
  }

  /**
   * Queries by id when the id is known, otherwise by the deep link's country and alias. With
   * neither, the selection "0" is false in SQL and matches no row, so onLoadFinished gets an empty
   * cursor.
   */
  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case 3:
        Log.v(TAG, "onCreateLoader: #" + id + "; station " + stationId
            + " (" + country + ", " + alias + ")");
        if (stationId > 0) {
          return new CursorLoader(this, ContentHelper.getItemUri("station", stationId),
              ContentHelper.getProjection(Station.class), null, null, null);
        }
        if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(alias)) {
          return new CursorLoader(this, ContentHelper.getTableUri("station"),
              ContentHelper.getProjection(Station.class), "country = ? AND alias = ?",
              new String[]{ country, alias }, null);
        }
        break;
    }
    // matches nothing
    return new CursorLoader(this, ContentHelper.getTableUri("station"),
        ContentHelper.getProjection(Station.class), "0", null, null);
  }

  @Override public void onLoadFinished(Loader loader, Object data) {
    Cursor cursor = (Cursor) data;
    Log.v(TAG, "onLoadFinished: #" + loader.getId());

    switch (loader.getId()) {
      case 3:
        // An empty cursor leaves the current station and the spinner as they are.
        if (cursor.moveToFirst()) {
          Station station = ContentHelper.fromCursor(Station.class, cursor);
          setStation(station);
        }
        break;
    }
  }

  @Override public void onLoaderReset(Loader loader) {
    Log.v(TAG, "onLoaderReset: #" + loader.getId());
  }

  private MoPubInterstitial.InterstitialAdListener moPubListener;
  private MoPubInterstitial moPubInterstitial;
  String moPubAdUnitId;

  private InterstitialAdEventListener inMobiListener;
  private InMobiInterstitial inMobiInterstitial;
  String inMobiPlacementId;

  /**
   * The positive button opens the URL once, and the neutral one also makes every later tap open it
   * directly; cancel returns without logging.
   */
  @Override public void onClick(DialogInterface dialog, int which) {
    Log.v(TAG, "DialogInterface.onClick: " + which);
    if (isFinishing()) return;

    String contentType;
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        openExternalUrl();
        contentType = "openExternal";
        break;
      case DialogInterface.BUTTON_NEUTRAL:
        app.setAlwaysOpenExternal(true);
        openExternalUrl();
        contentType = "alwaysExternal";
        break;
      default:
        return;
    }
    Bundle params = new Bundle();
    params.putString("content_type", contentType);
    params.putString("item_id", String.valueOf(stationId));
    app.getAnalytics().logEvent("select_content", params);
  }

  static void onInterstitialAdClosed(StationPagesActivity activity, String key) {
    log(Log.VERBOSE, "_onInterstitialAdClosed: " + key);
  }

  /**
   * Receives the order key that was shown, or NONE when the waterfall ran out. Only real ads raise
   * the app's interstitial count, and with AD_BANNER_SKIP_TYPE on the key is remembered so the
   * next waterfall skips it.
   */
  final void onInterstitialAdShow(String key) {
    log(Log.VERBOSE, "_onInterstitialAdShow: " + key);
    if (!InterstitialType.NONE.key.equals(key)) {
      app.countInterstitial();
      if (app.getRemoteBoolean("AD_BANNER_SKIP_TYPE")) {
        shownInterstitial = key;
      }
    }
  }

  /**
   * InterstitialActivity returns the banner order it showed; findInterstitialKey maps that order
   * back to its order key before the ad is counted.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == RC_REQUEST_INTERSTITIAL) {
      if (resultCode == RESULT_OK) {
        if (data != null) {
          String bannerOrder = data.getStringExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER");
          String key = findInterstitialKey(InterstitialType.BANNER_INTERSTITIAL, bannerOrder);
          onInterstitialAdShow(key);
        }
      }
    }
  }

  /**
   * Maps a network type and the platform id it used back to the order entry whose remote value
   * equals that id, e.g. an entry "BANNER_INTERSTITIAL_ORDER_2" whose value is the returned order.
   * Entries with an unknown prefix are logged and skipped. Without a match, the type's own key is
   * returned.
   */
  final String findInterstitialKey(InterstitialType type, String platformId) {
    for (String key : interstitialOrder) {
      try {
        if (InterstitialType.fromKeyPrefix(key) == type
            && TextUtils.equals(app.getRemoteString(key, null), platformId)) {
          return key;
        }
      } catch (IllegalArgumentException e) {
        log(Log.WARN, "_detectInterstitialType: IllegalArgumentException: " + e.getMessage());
        Log.w(TAG, e);
      }
    }
    return type.key;
  }

  /**
   * One step of the waterfall. It finds the failed key's place in the order, where NONE or a key
   * not in the order starts before index 0 and ends the list respectively. It then takes the next
   * entry with a known prefix and skips the shownInterstitial entry once. For the order
   * [AM_INTERSTITIAL_UNIT_ID, BANNER_INTERSTITIAL_ORDER], a failed AM entry moves on to the
   * banner. Each recursive call moves at least one place forward, so the chain ends at the end of
   * the list.
   */
  final void onInterstitialAdFailedToLoad(final String key, int errorCode, String errorDescription) {
    log(Log.VERBOSE, "_onInterstitialAdFailedToLoad: " + key + " (" + errorCode + ": " + errorDescription + ")");

    // find the entry after the failed key in the interstitial order
    InterstitialType type = InterstitialType.NONE;
    String nextKey = null;
    int i = -1;
    if (!InterstitialType.NONE.key.equals(key)) {
      for (i = 0; i < interstitialOrder.length; i++) {
        if (TextUtils.equals(interstitialOrder[i], key)) break;
      }
    }
    _each: for (i++; i < interstitialOrder.length; i++) {
      try {
        type = InterstitialType.fromKeyPrefix(interstitialOrder[i]);
        nextKey = interstitialOrder[i];
        // skip the one already shown
        if (nextKey.equals(shownInterstitial)) {
          shownInterstitial = null;
          nextKey = null;
          continue _each;
        }
        break;
      } catch (IllegalArgumentException e) {
        log(Log.WARN, "_getNextInterstitial: IllegalArgumentException: " + e.getMessage());
        Log.w(TAG, e);
      }
    }
    // Both parts must be set; a skipped shown entry leaves nextKey null, and if nothing valid
    // follows it the chain ends as NONE.
    Pair<InterstitialType, String> next = type == InterstitialType.NONE || TextUtils.isEmpty(nextKey)
        ? null : Pair.create(type, nextKey);
    if (next == null) {
      Log.v(TAG, "_onInterstitialAdFailedToLoad: " + key + "; next null");
      onInterstitialAdShow("NONE");
      return;
    }

    InterstitialType nextType = next.first;
    String nextPlatformKey = next.second;
    String nextPlatformId = app.getRemoteString(nextPlatformKey, null);
    // An entry with no remote value is treated as failed, so the following entry is tried.
    if (TextUtils.isEmpty(nextPlatformId)) {
      onInterstitialAdFailedToLoad(nextPlatformKey, 0, "no value");
      return;
    }

    log(Log.VERBOSE, "_onInterstitialAdFailedToLoad: " +
        key + "; next " + nextType + "/" + nextPlatformKey + "/" + nextPlatformId);

    switch (nextType) {
      // These networks have no loader in this method, so control falls through to trying the next
      // entry.
      case FB_INTERSTITIAL:
        break;

      // Needs the callback created in onCreate; the load result continues in AdMobLoadCallback,
      // which is given the platform id.
      case AM_INTERSTITIAL:
        if (adMobContentCallback != null) {
          if (adMobAd != null) {
            adMobAd.c(null);
          }
          com.google.android.gms.ads.v.a_2.b(this, nextPlatformId, new com.google.android.gms.ads.e_2.a_2().c(),
              new AdMobLoadCallback(this, nextPlatformId));
          return;
        }
        break;

      // Any earlier MoPub interstitial is detached and destroyed before a new one is made; any
      // Throwable from creating or loading falls through to the next entry.
      case MP_INTERSTITIAL:
        if (moPubListener != null) {
          if (moPubInterstitial != null) {
            moPubInterstitial.setInterstitialAdListener(null);
            moPubInterstitial.destroy();
          }
          moPubAdUnitId = nextPlatformId;
          try {
            moPubInterstitial = new MoPubInterstitial(this, nextPlatformId);
            moPubInterstitial.setInterstitialAdListener(moPubListener);
            moPubInterstitial.load();
            return;
          } catch (Throwable t) {
            Log.w(TAG, t);
          }
        }
        break;

      // The InMobi platform id is a placement number, so the remote string is parsed as a long.
      case IM_INTERSTITIAL:
        if (inMobiListener != null) {
          inMobiPlacementId = nextPlatformId;
          inMobiInterstitial = new InMobiInterstitial(this, Long.parseLong(nextPlatformId), inMobiListener);
          inMobiInterstitial.load();
          return;
        }
        break;

      case HW_INTERSTITIAL:
        break;

      // Hands the banner order to InterstitialActivity. With AD_BANNER_SKIP_TYPE on, it also
      // passes the banner type already used on the pages; the result comes back through
      // onActivityResult.
      case BANNER_INTERSTITIAL:
        Intent intent = new Intent(this, InterstitialActivity.class);
        intent.putExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER", nextPlatformId);
        if (pagerAdapter != null) {
          boolean skipShownType = app.getRemoteBoolean("AD_BANNER_SKIP_TYPE");
          BannerAds.BannerAdConfig adConfig = pagerAdapter.getBannerAdConfig();
          if (skipShownType && adConfig != null) {
            intent.putExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_SKIP_BANNER_TYPE", adConfig.type);
          }
        }
        startActivityForResult(intent, RC_REQUEST_INTERSTITIAL);
        return;
    }

    // Reached when the chosen network could not start here, so the next entry after it is tried.
    onInterstitialAdFailedToLoad(nextPlatformKey, 0, "try next...");
  }

  private static final int RC_REQUEST_INTERSTITIAL = 5345;

  /**
   * Returns false when ads are off, or when no network has an id usable on this API level. It also
   * returns false when the country lists rule the device out.
   */
  private boolean shouldShowInterstitial() {
    if (adsDisabled) {
      return false;
    }

    String adUnitId = app.getRemoteString("AM_INTERSTITIAL_UNIT_ID", null);
    String fbAdUnitId = app.getRemoteString("FB_INTERSTITIAL_PLACEMENT_ID", null);
    String moPubAdUnitId = app.getRemoteString("MP_INTERSTITIAL_UNIT_ID", null);
    long inMobiPlacementId = app.getRemoteNumber("IM_INTERSTITIAL_PLACEMENT_ID", null);
    String strInterstitialOrder = app.getRemoteString("BANNER_INTERSTITIAL_ORDER", null);
    String hwAdUnitId = app.getRemoteString("HW_INTERSTITIAL_AD_ID", null);
    if (TextUtils.isEmpty(adUnitId)
        && (TextUtils.isEmpty(fbAdUnitId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        && (TextUtils.isEmpty(moPubAdUnitId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        && inMobiPlacementId == 0 && TextUtils.isEmpty(strInterstitialOrder)
        && (TextUtils.isEmpty(hwAdUnitId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
      return false;
    }

    // The country lists are matched by substring. With an include list "DE,AT", country "AT"
    // passes. An empty country code fails whichever list is set.
    String countryCode = app.getCountryCode();

    // countries where interstitials are shown
    String listCountries = app.getRemoteString("STATION_INTERSTITIAL_INCLUDE", null);
    if (!TextUtils.isEmpty(listCountries)
        && (TextUtils.isEmpty(countryCode) || !listCountries.contains(countryCode))) {
      return false;
    }

    // countries where interstitials are not shown
    listCountries = app.getRemoteString("STATION_INTERSTITIAL_EXCLUDE", null);
    if (!TextUtils.isEmpty(listCountries)
        && (TextUtils.isEmpty(countryCode) || listCountries.contains(countryCode))) {
      return false;
    }

    return true;
  }

  /**
   * Ad networks of the waterfall, each with the remote-config key prefix that its order entries
   * start with.
   */
  enum InterstitialType {
    NONE("NONE"),
    FB_INTERSTITIAL("FB_INTERSTITIAL_PLACEMENT_ID"),
    AM_INTERSTITIAL("AM_INTERSTITIAL_UNIT_ID"),
    MP_INTERSTITIAL("MP_INTERSTITIAL_UNIT_ID"),
    IM_INTERSTITIAL("IM_INTERSTITIAL_PLACEMENT_ID"),
    BANNER_INTERSTITIAL("BANNER_INTERSTITIAL_ORDER"),
    HW_INTERSTITIAL("HW_INTERSTITIAL_AD_ID");

    public final String key;

    InterstitialType(String key) {
      this.key = key;
    }

    // the first type whose key starts the given key
    static InterstitialType fromKeyPrefix(String key) {
      for (InterstitialType type : values()) {
        if (key.startsWith(type.key)) {
          return type;
        }
      }
      // Callers catch this, log it and pass over the entry.
      throw new IllegalArgumentException("Unknown type " + key);
    }
  }
}
