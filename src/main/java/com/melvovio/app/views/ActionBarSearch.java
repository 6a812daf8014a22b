package com.melvovio.app.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import localization.Translations;

/** The search field of a screen's action bar: tells its listener what is typed and searched. */
public class ActionBarSearch {
    public interface Listener {
        void onTextChanged(CharSequence text, int position);

        void onSearchQuery(String query);
    }

    private final Context context;
    private final Listener listener;
    private SearchView search;

    public ActionBarSearch(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For a screen that is told of searches when it is a Listener. */
    public ActionBarSearch(androidx.fragment.app.Fragment fragment) {
        this(fragment.requireContext(), fragment instanceof Listener ? (Listener) fragment : null);
    }

    public void createMenu(Menu menu, MenuInflater inflater) {
        search = new SearchView(context);
        search.setQueryHint(Translations.get("general_placeholder_search"));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (listener != null) listener.onSearchQuery(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                if (listener != null) listener.onTextChanged(text, text.length());
                return true;
            }
        });
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, 0, Translations.get("general_placeholder_search"));
        item.setActionView(search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /** The search field of the menu that createMenu made. */
    public SearchView getSearchView() {
        return search;
    }
}
