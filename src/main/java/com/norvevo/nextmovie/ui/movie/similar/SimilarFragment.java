package com.norvevo.nextmovie.ui.movie.similar;

import androidx.lifecycle.ViewModelProvider;

import com.norvevo.nextmovie.ui.filter.FilterResultsBaseFragment;

import filteritems.FilterItemsViewModel;

/**
 * This fragment is used to display the same result as FilterResultsBaseFragment,
 * with its view model flagged to load similar items
 */
public final class SimilarFragment extends FilterResultsBaseFragment {

    @Override
    public void initResultsViewModel() {
        // Scoped to this fragment, so recreation returns the same instance.
        setViewModel(new ViewModelProvider(this).get(FilterItemsViewModel.class));
        // Must follow setViewModel, so the stored instance gets flagged.
        getViewModel().setSimilar(true);
    }
}
