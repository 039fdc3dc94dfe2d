/*
 * Keeps recent search queries for suggestions under its authority string, in query-only mode.
 */
package com.renvezo.radiobox;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final int NONE = 0;

    public SuggestionProvider() {
        setupSuggestions("com.renvezo.radiobox.SuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
