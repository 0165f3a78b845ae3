/*
 * Hosts the Compose SubscriptionContent inside a fragment and passes the fragment itself to it.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import user.SubscriptionContent

class BuySubscriptionFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = ComposeView(requireContext()).apply {
        // The composition is disposed when the fragment's view lifecycle is destroyed rather than
        // when the view detaches, so it survives detach and reattach.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent(
            {
                SubscriptionContent(this@BuySubscriptionFragment)
            }
        )
    }
}
