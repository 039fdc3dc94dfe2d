/*
 * Records search queries for recent-search suggestions. The provider and saveQuery use the same
 * AUTHORITY and MODE so that saved queries show up as suggestions.
 */
package com.renvezo.application;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.renvezo.radiobox.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        super();
        setupSuggestions(AUTHORITY, MODE);
    }

    public static void saveQuery(Context context, String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, AUTHORITY, MODE);
        // Passing null as the second line stores only the query text.
        suggestions.saveRecentQuery(query, null);
    }
}
