package com.norvevo.nextmovie.ui.filter;

/**
 * Fragment to display the discover results of series
 */
public final class FilterResultsSeriesFragment extends FilterResultsBaseFragment {

    /**
     * Starts true; setSearch or direct writes to this public field change it.
     */
    public boolean search = true;

    @Override
    public boolean isSearch() {
        return search;
    }

    @Override
    public void setSearch(boolean search) {
        this.search = search;
    }
}
