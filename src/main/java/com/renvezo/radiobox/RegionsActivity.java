/*
 * Shows the regions of one country, or its cities when the country is city-only, and turns a tap
 * into a saved location. onCreate reads the country id from the launching intent, picks one of the
 * two inner adapters and starts the matching cursor loader. Loader results reach the adapter
 * through swapCursor, and each result or loading-state broadcast re-runs updateViews to choose
 * between list, spinner, error or empty message. Position 0 selects the whole country; other rows
 * either open CitiesActivity for a region or store a city and restart MainActivity as a fresh
 * task.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvezo.radiobox.adapter.CursorListAdapter;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Region;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RegionsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, View.OnClickListener {
    private Application application;
    private LoaderManager loaderManager;
    private Country country;
    /**
     * Created in onCreate as either RegionAdapter or CityAdapter; the other methods branch on its
     * runtime type to decide which loader, item type and next screen apply.
     */
    private b.j.a.c_2 adapter;
    private ListView listView;
    private TextView messageView;
    private ProgressBar progressBar;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays 0 when the intent lacks the extra, and onCreate then stops early.
     */
    private int countryId;

    private enum Views {
        DATA, NO_RESULTS, LOADING, ERROR
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regions);
        application = (Application)getApplication();
        final Intent intent = getIntent();
        // Each early return leaves the views, adapter, receiver and loader unset, so only the bare
        // layout shows; onDestroy checks localBroadcastManager for null for this reason.
        if (intent == null)
            return;
        countryId = intent.getIntExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", 0);
        if (countryId <= 0)
            return;
        // Looks up the single country row by its item URI; if no row is found, setup also ends
        // here.
        country = ContentHelper.getInstance().fetchObject(
                ContentHelper.itemUri("country", countryId), Country.class, this);
        if (country == null)
            return;

        progressBar = findViewById(R.id.progress);
        messageView = findViewById(R.id.noResults);
        // The message view doubles as a retry button; see onClick.
        messageView.setOnClickListener(this);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            String title = country.getName();
            if (!TextUtils.isEmpty(title))
                supportActionBar.setTitle(title);
        }

        // City-only countries skip the region level and list their cities directly.
        if (country.isCityOnly())
            adapter = new CityAdapter(this, android.R.layout.simple_list_item_1);
        else
            adapter = new RegionAdapter(this, android.R.layout.simple_list_item_1);
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // intentFilter and broadcastReceiver are declared at the end of the class, but as field
        // initializers they already exist when onCreate runs.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        loaderManager = LoaderManager.getInstance(this);
        // loader 6 lists cities, loader 5 lists regions
        if (adapter instanceof CityAdapter)
            loaderManager.initLoader(6, null, this);
        else if (adapter instanceof RegionAdapter)
            loaderManager.initLoader(5, null, this);
    }

    protected void onDestroy() {
        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.noResults:
                // Tapping the empty or error message asks WorkService to fetch this country's
                // regions again; the screen refreshes when a loading-state broadcast or new loader
                // data arrives.
                Intent intent = Intents.regionsRequest(countryId);
                WorkService.startWork(this, intent);
                break;
        }
    }

    /**
     * Picks one of four states in priority order: data wins even while loading, then loading, then
     * error, then empty. A count of 1 or less counts as no data, matching onItemClick, which
     * treats position 0 as the whole country rather than a cursor row. Example: count 1 with list
     * mode 3 gives LOADING; count 5 with list mode 2 still gives DATA.
     */
    private void updateViews() {
        // list mode 3 means loading, 2 means a loading error
        final Views v = adapter.getCount() > 1 ? Views.DATA :
                application.getListMode() == 3 ? Views.LOADING :
                        application.getListMode() == 2 ? Views.ERROR : Views.NO_RESULTS;
        switch (v) {
            case DATA:
                listView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case ERROR:
                listView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.errorRegionsLoading);
                messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.b_sync_gray);
                progressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                listView.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case NO_RESULTS:
                listView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.noResults);
                messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_logo_grey_x3);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 selects the whole country: region and city are stored as 0 and no cursor is
        // read.
        if (position <= 0) {
            application.setLocation(countryId, 0, 0);
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the existing back stack, so MainActivity
            // becomes the only activity and Back does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "countryChosen");
            param.putString(FirebaseAnalytics.Param.ITEM_ID, application.getCountryCode());
            application.getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
            return;
        }

        // For any other position the adapter item is read as a Cursor and turned into a model
        // object by readItem.
        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
        if (adapter instanceof RegionAdapter) {
            Region region = ContentHelper.readItem(Region.class, cursor);
            Intent intent = new Intent(this, CitiesActivity.class);
            intent.putExtra("com.renvezo.radiobox.CitiesActivity.KEY_COUNTRY_ID", countryId);
            // A region is not a final choice; CitiesActivity receives both ids so it can list that
            // region's cities.
            intent.putExtra("com.renvezo.radiobox.CitiesActivity.KEY_REGION_ID", region._id);
            startActivity(intent);
        } else if (adapter instanceof CityAdapter) {
            City city = ContentHelper.readItem(City.class, cursor);
            // The city's own countryId is stored with region 0, so choosing a city directly skips
            // any region.
            application.setLocation(city.countryId, 0, city._id);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "cityChosen");
            param.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(city._id));
            application.getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than 6 gets the region query. Both queries filter on this country and sort
        // by name; with countryId 42 the selection is "countryId = 42".
        if (id != 6)
            return new CursorLoader(this, ContentHelper.contentUri("region"),
                    ContentHelper.projection(Region.class), "countryId = " + countryId, null, "name");
        return new CursorLoader(this, ContentHelper.contentUri("city"),
                ContentHelper.projection(City.class), "countryId = " + countryId, null, "name");
    }

    public void onLoadFinished(Loader loader, Object data) {
        // The raw loader types force this cast; the cursor comes from one of the CursorLoaders
        // built in onCreateLoader.
        swapCursor((Cursor)data);
    }

    public void onLoaderReset(Loader loader) {
        // Passes null in place of a cursor when the loader resets, then refreshes the visible
        // state.
        adapter.a(null);
        updateViews();
    }

    /**
     * The cursor must reach the adapter before updateViews runs, because updateViews reads
     * adapter.getCount().
     */
    public void swapCursor(Cursor data) {
        adapter.a(data);
        updateViews();
    }

    private class RegionAdapter extends CursorListAdapter {
        public RegionAdapter(Context context, int layout) {
            super(context, layout);
        }

        /**
         * Highlights the row of the region currently stored in the application. Each branch sets
         * both background and typeface, so a view that is bound again never keeps an old
         * highlight.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            Region region = ContentHelper.readItem(Region.class, cursor);
            TextView t = view.findViewById(android.R.id.text1);
            t.setText(region.name);
            if (application.getRegionId() == region._id) {
                t.setBackgroundResource(R.color.currentStationItemBg);
                t.setTypeface(null, Typeface.BOLD);
            } else {
                t.setBackgroundResource(android.R.color.transparent);
                t.setTypeface(null, Typeface.NORMAL);
            }
            // The right arrow marks that a region opens another list; city rows get no arrow.
            t.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ar_right, 0);
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            TextView t = (TextView)super.getView(convertView, parent);
            if (application.getCountryId() == countryId && application.getRegionId() <= 0) {
                t.setBackgroundResource(R.color.currentStationItemBg);
                t.setTypeface(null, Typeface.BOLD);
            } else {
                t.setBackgroundResource(android.R.color.transparent);
                t.setTypeface(null, Typeface.NORMAL);
            }
            return t;
        }
    }

    private class CityAdapter extends CursorListAdapter {
        public CityAdapter(Context context, int layout) {
            super(context, layout);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            City city = ContentHelper.readItem(City.class, cursor);
            TextView t = view.findViewById(android.R.id.text1);
            t.setText(city.name);
            // Same highlight rule as RegionAdapter, keyed on the stored city id.
            if (application.getCityId() == city._id) {
                t.setBackgroundResource(R.color.currentStationItemBg);
                t.setTypeface(null, Typeface.BOLD);
            } else {
                t.setBackgroundResource(android.R.color.transparent);
                t.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            TextView t = (TextView)super.getView(convertView, parent);
            // Current when this country is saved with no city, the state that position 0 stores.
            if (application.getCountryId() == countryId && application.getCityId() <= 0) {
                t.setBackgroundResource(R.color.currentStationItemBg);
                t.setTypeface(null, Typeface.BOLD);
            } else {
                t.setBackgroundResource(android.R.color.transparent);
                t.setTypeface(null, Typeface.NORMAL);
            }
            return t;
        }
    }

    private final IntentFilter intentFilter = new IntentFilter("com.renvezo.radiobox.Worker.ACTION_LOADING_STATE");
    /**
     * Every loading-state broadcast is handled the same way: the extras are only logged, and the
     * state is re-read through updateViews.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.v("RegionsActivity", "broadcastReceiver.onReceive: " + intent.getAction());
            Log.v("RegionsActivity", String.valueOf(intent.getExtras()));
            // Skips work once the activity is finishing; the adapter check guards against views
            // that onCreate never built.
            if (isFinishing())
                return;
            if (adapter != null) {
                updateViews();
            }
        }
    };
}
