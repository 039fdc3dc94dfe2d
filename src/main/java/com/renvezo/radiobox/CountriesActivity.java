/*
 * Lists countries, either all of them or those of one continent, from the "country" content URI.
 * The rows are loaded through a CursorLoader and shown through a cursor adapter. onCreate reads
 * the continent id from the launching intent, sets the title, attaches the adapter and starts
 * loader 4. onCreateLoader builds the query, while onLoadFinished and onLoaderReset swap the
 * adapter's cursor. Tapping a country with regions starts background work and opens
 * RegionsActivity. Any other country is stored as the location in Application, MainActivity is
 * restarted in a fresh task and an analytics event is logged.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import c.c.b.b.b.e.a2;

import com.renvezo.radiobox.model.Country;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CountriesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Binds each country row to a one-line list item and highlights the row whose id equals the
   * country id held by Application.
   */
  private static class CountryAdapter extends ResourceCursorAdapter {

    private final Application application;

    public CountryAdapter(Context context, int layout) {
      // The adapter starts with no cursor, because rows arrive later from the loader; the flag
      // makes it observe content changes on the cursor it is given.
      super(context, layout, null, FLAG_REGISTER_CONTENT_OBSERVER);
      application = (Application) context.getApplicationContext();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // The adapter has already moved the cursor to this view's row, so read maps exactly that row
      // to a Country.
      Country country = ContentHelper.read(Country.class, cursor);

      TextView item = view.findViewById(android.R.id.text1);
      item.setText(country.getName());
      // Both branches set the background and typeface because list views are recycled; setting
      // only the highlighted case would leave stale bold rows after scrolling.
      if (application.getCountryId() == country._id) {
        item.setBackgroundResource(R.color.currentStationItemBg);
        item.setTypeface(null, Typeface.BOLD);
      } else {
        item.setBackgroundResource(android.R.color.transparent);
        item.setTypeface(null, Typeface.NORMAL);
      }
      // The right arrow marks countries that open a region list on tap, the same hasRegions test
      // onItemClick uses; the else branch clears an arrow left over from a recycled view.
      if (country.hasRegions()) {
        item.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ar_right, 0);
      } else {
        item.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }
    }
  }

  private Application app;
  private CountryAdapter adapter;
  private LoaderManager loaderManager;
  private int continentId;

  public void setCursor(Cursor data) {
    adapter.a(data);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    setCursor(data);
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_countries);

    app = (Application) getApplication();

    Intent intent = getIntent();
    if (intent == null)
      return;

    // A missing extra yields 0, which onCreateLoader treats as no continent filter, so every
    // country is listed.
    continentId = intent.getIntExtra("com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", 0);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The title is set only when the id resolves to a known continent; otherwise the action bar
      // keeps its default title.
      ContinentsActivity.Continent continent = ContinentsActivity.getContinent(continentId);
      if (continent != null)
        actionBar.j(continent.name);
    }

    adapter = new CountryAdapter(this, android.R.layout.simple_list_item_1);

    ListView list = findViewById(R.id.list);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);

    loaderManager = LoaderManager.getInstance(this);
    // Loader id 4 names this query; initLoader reuses an existing loader with that id after a
    // configuration change instead of querying again.
    loaderManager.initLoader(4, null, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_countries, menu);

    // The actionTcf item is enabled and shown only when consentInfo.b() returns true; otherwise it
    // keeps the state given by the menu resource.
    a2 consentInfo = (a2) androidx.media2.exoplayer.external.t0.a_2.z(this);
    if (consentInfo.b()) {
      MenuItem item = menu.findItem(R.id.actionTcf);
      item.setEnabled(true);
      item.setVisible(true);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // getItemAtPosition returns the adapter's cursor moved to the tapped row.
    Country country = ContentHelper.read(Country.class, (Cursor) parent.getItemAtPosition(position));
    if (country.hasRegions()) {
      // The background work for this country is started before RegionsActivity opens, and that
      // activity gets the same id.
      WorkService.startWork(this, Intents.countryIntent(country._id));
      Intent intent = new Intent(this, RegionsActivity.class);
      intent.putExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", country._id);
      startActivity(intent);
    } else {
      app.setLocation(country._id, 0, 0);
      Intent intent = new Intent(this, MainActivity.class);
      // NEW_TASK together with CLEAR_TASK removes the current activities, so MainActivity starts
      // as the only activity in the task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
      startActivity(intent);

      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "countryChosen");
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getCountryCode());
      app.getAnalytics().logEvent("select_content", bundle);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.v("CountriesActivity", "onOptionsItemSelected: " + item.toString());
    // Only actionTcf is handled here; every item, handled or not, is still passed to super.
    switch (item.getItemId()) {
      case R.id.actionTcf:
        //reconsent
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "consent");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "reconsent");
        app.getAnalytics().logEvent("select_content", bundle);

        androidx.media2.exoplayer.external.t0.a_2.C(app,
            form -> app.onConsentFormReady(this, form),
            app::onConsentFormLoadFailed);

        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // A country belongs to a continent when either of its two continent columns matches, so the id
    // is bound to both placeholders; continentId 3 gives "continentId = 3 OR continentId2 = 3".
    // Both branches sort by localized name, then by ISO code.
    if (continentId > 0) {
      String[] selectionArgs = new String[]{String.valueOf(continentId), String.valueOf(continentId)};
      return new CursorLoader(this,
          ContentHelper.getUri("country"), ContentHelper.getProjection(Country.class),
          "continentId = ? OR continentId2 = ?", selectionArgs, "nameLocalized, iso2Code");
    } else {
      return new CursorLoader(this,
          ContentHelper.getUri("country"), ContentHelper.getProjection(Country.class),
          null, null, "nameLocalized, iso2Code");
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    // After a reset the loader's cursor must no longer be used, so the adapter's cursor is
    // replaced with null.
    adapter.a(null);
  }
}
