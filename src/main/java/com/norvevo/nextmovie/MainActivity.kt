/*
 * Sets up the single activity and wires the shared BaseViewModel to the views. onCreate must call
 * Api.init before any request so the saved token is loaded. It then links the navigation
 * controller and the bottom bar both ways and observes the message, url and showLoginMenus events.
 * Last, it loads the account with getMe. The options menu reads showLoginMenus to hide the login
 * item. Its genre and country items share one list screen, and filterItemsType tells that screen
 * which one to show.
 */
package com.norvevo.nextmovie

import account.AccountViewModel
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import base.BaseViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.ui.webview.WebViewFragment

/**
 * The single activity: toolbar as the action bar, the screens in the nav host inside scMain, the bottom bar and
 * the toolbar's menu for the screens no other screen opens. It shows BaseViewModel's messages and opens its URLs.
 */
class MainActivity : AppCompatActivity() {
    lateinit var navController: NavController
    private lateinit var baseViewModel: BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        navController = (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController
        val bar = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Each destination change sets the title and checks the matching bottom item, so the bar
        // also follows navigation done elsewhere; destinations not in the bar leave its selection
        // as it was.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            title = destination.label ?: ""
            bar.menu.findItem(destination.id)?.isChecked = true
        }
        bar.setOnItemSelectedListener {
            navController.navigate(it.itemId)
            true
        }
        baseViewModel = ViewModelProvider(this)[BaseViewModel::class.java]
        baseViewModel.message.observe(this) {
            if (it.isNullOrBlank()) return@observe
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            // Cleared after showing so the toast is not repeated when the observer is called
            // again, for example after a rotation.
            baseViewModel.message.value = null
        }
        baseViewModel.url.observe(this) {
            if (it == null) return@observe
            // Cleared before navigating so a later re-delivery of the same value does not open the
            // page twice.
            baseViewModel.url.value = null
            WebViewFragment.loadUrl(this, navController, it)
        }
        // Any change, including null, rebuilds the menu through onCreateOptionsMenu.
        baseViewModel.showLoginMenus.observe(this) { invalidateOptionsMenu() }
        // The account view model is given the shared BaseViewModel before getMe, so its later
        // requests can report errors.
        ViewModelProvider(this)[AccountViewModel::class.java].apply { baseViewModel = this@MainActivity.baseViewModel }.getMe()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // The login item stays visible unless the flag is exactly false; null, the value before
        // anything is known, shows it.
        menu.findItem(R.id.loginFragment).isVisible = baseViewModel.showLoginMenus.value != false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.genres, R.id.countries -> {
                // The type must be set before navigating, since the list screen reads it to pick
                // its grid.
                baseViewModel.filterItemsType.value = if (item.itemId == R.id.genres) "genres" else "countries"
                navController.navigate(R.id.filterItemListFragment)
            }
            else -> navController.navigate(item.itemId)
        }
        return true
    }

    override fun onSupportNavigateUp() = navController.navigateUp() || super.onSupportNavigateUp()
}
