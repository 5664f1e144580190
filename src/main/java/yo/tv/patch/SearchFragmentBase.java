package yo.tv.patch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

/**
 * The leanback search fragment the TV location search builds on. Its result provider hands over
 * the results as getSearchAdapter, and a subclass can keep leanback from starting voice search on
 * its own when the fragment shows.
 */
public class SearchFragmentBase extends SearchSupportFragment {

    public interface SearchResultProvider {
        ObjectAdapter getSearchAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    /**
     * Read when the view is made: false stops leanback from starting voice recognition by itself.
     */
    protected boolean autoStartRecognition = true;

    public void setSearchResultProvider(final SearchResultProvider provider) {
        super.setSearchResultProvider(new SearchSupportFragment.SearchResultProvider() {
            @Override
            public ObjectAdapter getResultsAdapter() {
                return provider.getSearchAdapter();
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                return provider.onQueryTextChange(newQuery);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return provider.onQueryTextSubmit(query);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (!autoStartRecognition) {
            // Leanback drops its own pending start of recognition once a query is set.
            setSearchQuery("", false);
        }
        return view;
    }
}
