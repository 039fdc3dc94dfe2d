/*
 * Shows the station list for the country, region and city currently held by Application, loading
 * rows through a CursorLoader on the "station" content URI. createArgs copies the location ids and
 * search query into loader args. hasSameArgs compares those ids so a changed location counts as
 * new args. createLoader turns them into an SQL selection. Local broadcasts keep the list current:
 * a loading-state change re-runs updateState, and a chosen country reloads with the last query.
 * Tapping the no-results view starts whichever step is still missing, and tapping a station opens
 * StationPagesActivity with the whole list as its playlist.
 */
package com.renvezo.radiobox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.ContentHelper;
import com.renvezo.radiobox.ContinentsActivity;
import com.renvezo.radiobox.Intents;
import com.renvezo.radiobox.R;
import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.WorkService;
import com.renvezo.radiobox.adapter.AdapterBase;
import com.renvezo.radiobox.adapter.MainPagerAdapter;
import com.renvezo.radiobox.adapter.StationAdapter;
import com.renvezo.radiobox.adapter.StationCursorAdapter;
import com.renvezo.radiobox.model.Station;

import java.util.ArrayList;

public class StationListPageFragment
        extends AdapterLoaderFragment<Cursor>
        implements
            MainPagerAdapter.CountryChosenListener, StationAdapter.ItemClickListener, View.OnClickListener {
    public static final int                             DEFAULT_ID;
    private final static String                         TAG = "StationListPageFragment";
    /**
     * Loader-arg keys for the location ids copied from Application at load time; hasSameArgs
     * compares all three, and createLoader reads them back.
     */
    private final static String KEY_COUNTRY_ID = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_COUNTRY_ID";
    private final static String KEY_REGION_ID = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_REGION_ID";
    private final static String KEY_CITY_ID = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_CITY_ID";
    /**
     * Read from the fragment's own arguments in createAdapter to mark the initially selected
     * station; a missing value reads as 0.
     */
    private final static String KEY_SELECTED_ID = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTED_ID";
    private Application                    app;
    private LocalBroadcastManager                       broadcastManager;
    /**
     * These action strings must match the case labels in onReceiveBroadcast, or a received
     * broadcast falls through and is ignored.
     */
    private final IntentFilter                          updateFilter = new IntentFilter() {{
        addAction("com.renvezo.radiobox.Worker.ACTION_LOADING_STATE");
        addAction("com.renvezo.radiobox.Worker.ACTION_COUNTRY_CHOSEN");
    }};
    private final BroadcastReceiver                     updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delegates to the static handler with the outer instance, which returns early once
            // the fragment has no live activity.
            onReceiveBroadcast(StationListPageFragment.this, intent);
        }
    };

    static {
        DEFAULT_ID = 0;
    }

    /**
     * Picks the placeholder in the same order as onClick. With no country codes, the mapped list
     * mode decides between error and loading. With no country chosen, it prompts to pick one.
     * Otherwise it marks the list empty only when the adapter has no rows and sure is false.
     */
    private void updateState(boolean sure) {
        if (app.getCountryCodes().isEmpty()) {
            // Mapped values 1 and 3 give ERROR and 2 gives LOADING; any other value leaves the
            // current state untouched.
            switch (b.g.b.g_2.b(app.getListMode())) {
                case 1:
                case 3:
                    setLoadState(LoadState.ERROR);
                    break;
                case 2:
                    setLoadState(LoadState.LOADING);
                    break;
            }
        }
        else if (app.getCountryId() <= 0)
            showMessage(R.string.chooseCountry, R.drawable.b_globe_gray);
        else if (adapter.getItemCount() <= 0 && !sure)
            setLoadState(LoadState.EMPTY);
    }

    /**
     * Ignores broadcasts when the fragment has no activity or its activity is finishing, since the
     * handlers below touch app, the adapter and the load state.
     */
    static void onReceiveBroadcast(StationListPageFragment fragment, Intent intent) {
        Activity activity = fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
            String action = intent.getAction();
            Log.v(TAG, "_onReceiveBroadcast: " + action);
            if (action != null)
                switch (action) {
                    case "com.renvezo.radiobox.Worker.ACTION_LOADING_STATE":
                        fragment.updateState(false);
                        break;
                    case "com.renvezo.radiobox.Worker.ACTION_COUNTRY_CHOSEN":
                        // Reuses the query from the last load so an active search carries over to
                        // the new country; it stays null when nothing has loaded yet.
                        String query = fragment.loaderArgs == null ? null : fragment.loaderArgs.getString(Argument.QUERY.key);
                        fragment.loadStations(query, fragment.app, false);
                        break;
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // app is set only here; updateState, onClick, createLoader and setLoadState all
        // dereference it, so they need the fragment attached first.
        app = (Application) context.getApplicationContext();
    }

    /**
     * Example: query "jazz", country 12, region 0, city 0 gives four entries. isDelay adds a
     * fifth, a 1000 ms delay, which fills the initial capacity of 5.
     */
    private static Bundle createArgs(String query, Application app, boolean isDelay) {
        Bundle args = new Bundle(5);
        args.putString(AdapterLoaderFragment.Argument.QUERY.key, query);
        args.putInt(KEY_COUNTRY_ID, app.getCountryId());
        args.putInt(KEY_REGION_ID, app.getRegionId());
        args.putInt(KEY_CITY_ID, app.getCityId());
        if (isDelay)
            args.putLong("com.renvezo.radiobox.fragment.AdapterLoaderFragment.KEY_DELAY_MS", 1000L);
        return args;
    }

    @Override
    public void loadStations(String query, Application app, boolean isDelay) {
        // With no country chosen nothing is loaded, and the placeholder set by updateState stays
        // visible.
        if (app.getCountryId() > 0)
            startLoading(createArgs(query, app, isDelay));
    }

    @Override
    public void restartStations(String query, Application app) {
        if (app.getCountryId() > 0)
            restartLoading(createArgs(query, app, false));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs before super so the initial placeholder reflects the app state; sure = true keeps
        // it from claiming an empty result early.
        updateState(true);
        super.onActivityCreated(savedInstanceState);
        // LocalBroadcastManager keeps one record per registration, so dropping any earlier one
        // first means each broadcast is handled once.
        broadcastManager.unregisterReceiver(updateReceiver);
        broadcastManager.registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onActivityCreated registers the receiver and onDestroy unregisters
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Unregistered in onDestroy to pair with registration in onActivityCreated; a recreated
        // view registers again, after dropping the earlier registration.
        broadcastManager.unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.noResults)).setOnClickListener(this);
    }

    @Override
    public void onItemClick(int stationId) {
        Log.v(TAG, "onItem #" + stationId);
        // The ids are passed in the adapter's current order as the playlist. The cast relies on
        // the adapter that createAdapter builds.
        int[] ids = ((StationAdapter) adapter).getStationIds();
        Intent intent = new Intent(requireContext(), StationPagesActivity.class);
        intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", stationId);
        // The auto-start flag comes from the remote boolean, not from user input.
        intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START", app.getRemoteBoolean("START_AUTO_PLAY"));
        intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST", ids);
        startActivity(intent);
    }

    @Override
    public void setSelectedItem(int stationId) {
        // Before the adapter exists this does nothing. notifyDataSetChanged rebinds every row so
        // the old highlight clears as well.
        if (adapter != null) {
            ((StationAdapter) adapter).setSelectedId(stationId);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Follows updateState's order: with no country codes it starts a full load, with no
        // country it opens the continent picker, and with an empty list it reloads the country. An
        // empty search result does nothing, because fetching again would not change it.
        switch (v.getId()) {
            case R.id.noResults:
                if (app.getCountryCodes().isEmpty()) {
                    WorkService.startWork(requireContext(), new Intent("com.renvezo.radiobox.Worker.ACTION_LOAD_FULL"));
                    setLoadState(LoadState.LOADING);
                }
                else if (app.getCountryId() <= 0)
                    startActivity(new Intent(getContext(), ContinentsActivity.class));
                else if (adapter.getItemCount() <= 0 && (loaderArgs == null || TextUtils.isEmpty(loaderArgs.getString(Argument.QUERY.key)))) {
                    WorkService.startWork(requireContext(), Intents.loadCountryIntent(app.getCountryId()));
                    setLoadState(LoadState.LOADING);
                }
                break;
        }
    }

    @Override
    protected boolean hasSameArgs(@Nullable Bundle args) {
        // Checks the base comparison first, then the three location ids; a key missing from either
        // bundle reads as 0.
        if (!super.hasSameArgs(args))
            return false;
        for (String key : new String[]{KEY_COUNTRY_ID, KEY_REGION_ID, KEY_CITY_ID})
            if (loaderArgs.getInt(key) != args.getInt(key))
                return false;
        return true;
    }

    @NonNull
    @Override
    protected AdapterBase<Cursor, ?> createAdapter() {
        Bundle extras = getArguments();
        int stationId = extras == null ? 0 : extras.getInt(KEY_SELECTED_ID);
        return new StationCursorAdapter(getContext(), this, stationId);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected Loader<Cursor> createLoader(Bundle args) {
        // With null args there is no query and every id is 0, so the selection has no location
        // filter and applies the visibility rule.
        String query = null;
        int countryId = 0;
        int regionId = 0;
        int cityId = 0;
        if (args != null) {
            query = args.getString(AdapterLoaderFragment.Argument.QUERY.key);
            countryId = args.getInt(KEY_COUNTRY_ID);
            regionId = args.getInt(KEY_REGION_ID);
            cityId = args.getInt(KEY_CITY_ID);
        }
        Uri uri = ContentHelper.getUri("station");
        // The prefetch limit from remote config applies only to plain listings. A search is never
        // capped, and an empty or missing limit adds no parameter.
        if (TextUtils.isEmpty(query)) {
            String limit = app.getRemoteString("LIST_PREFETCH_SIZE", null);
            if (!TextUtils.isEmpty(limit))
                    uri = uri.buildUpon().appendQueryParameter("_LIMIT", limit).build();
        }
        // The always-true "1 = 1" lets every clause below start with " AND ".
        StringBuilder selection = new StringBuilder("1 = 1");
        if (countryId > 0)
            selection.append(" AND ").append("countryId").append(" = ").append(countryId);
        String[] selectionArgs = null;
        boolean searching = false;
        if (!TextUtils.isEmpty(query)) {
            // Each space-separated word adds one LIKE clause, and all of them must match. Example:
            // "Rock FM" becomes args "%rock%" and "%fm%". Two spaces in a row give an empty word,
            // whose "%%" matches any non-null searchText.
            String[] querySplit = query.toLowerCase().split(" ");
            ArrayList<String> likeArgs = new ArrayList<>(querySplit.length);
            for (String q : querySplit) {
                selection.append(" AND ").append("searchText").append(" LIKE ?");
                likeArgs.add('%' + q + '%');
                searching = true;
            }
            selectionArgs = likeArgs.toArray(new String[likeArgs.size()]);
        }
        // A search ignores the city and region filters. Both it and the fallback keep a row when
        // parentId is 0 or equals its own _id, or when the hidden bit is clear. Example: status
        // 0x41 has 0x40 set, so that row shows only as its own parent.
        if (searching)
            selection.append(" AND (")
                    .append(" (").append("parentId").append(" = 0")
                    .append(" OR ").append("parentId").append(" = ").append("_id").append(")")
                    .append(" OR ((").append("status").append(" & ").append(Station.STATUS_HIDDEN).append(") = 0)")
                    .append(" )");
        else if (cityId > 0)
            selection.append(" AND ").append("cityId").append(" = ").append(cityId);
        else if (regionId > 0)
            selection.append(" AND ").append("regionId").append(" = ").append(regionId);
        else
            selection.append(" AND (")
                    .append(" (").append("parentId").append(" = 0")
                    .append(" OR ").append("parentId").append(" = ").append("_id").append(")")
                    .append(" OR ((").append("status").append(" & ").append(Station.STATUS_HIDDEN).append(") = 0)")
                    .append(" )");
        // Rows are sorted by listeners * 2 + rank, highest first, then by _id. Example: 10
        // listeners with rank 5 scores 25 and comes before 5 listeners with rank 14, which scores
        // 24.
        return new CursorLoader(requireContext(), uri, ContentHelper.getProjection(Station.class),
                selection.toString(), selectionArgs,
                "listeners * 2 + rank DESC, _id");
    }

    @Override
    protected int getLoaderId() {
        return 1;
    }

    @Override
    protected void setLoadState(LoadState state) {
        // EMPTY is remapped only when there is no query: mapped mode 1 gives ERROR, 2 gives
        // LOADING, and other values keep EMPTY. A search with no hits therefore always shows
        // EMPTY.
        if (state == LoadState.EMPTY)
            if (loaderArgs == null || TextUtils.isEmpty(loaderArgs.getString(Argument.QUERY.key)))
                switch (b.g.b.g_2.b(app.getListMode())) {
                    case 1:
                        state = LoadState.ERROR;
                        break;
                    case 2:
                        state = LoadState.LOADING;
                        break;
                }
        super.setLoadState(state);
    }

}
