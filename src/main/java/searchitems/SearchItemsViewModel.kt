/*
 * An empty view model with no state or behavior of its own.
 */
package searchitems

import androidx.lifecycle.ViewModel

class SearchItemsViewModel : ViewModel()
