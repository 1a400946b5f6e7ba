/*
 * Keeps the text of recent search queries as suggestions for the search view, under the AUTHORITY
 * given here.
 */
package app.feed.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent article searches, offered as suggestions by the search view.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * setupSuggestions must get the same authority as the provider declared for the app.
     */
    public static final String AUTHORITY = "com.ksa.news_today.suggestion.provider";
    /**
     * DATABASE_MODE_QUERIES stores only the query line, with no second line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
