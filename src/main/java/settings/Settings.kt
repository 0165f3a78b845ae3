/*
 * Backs the settings screen with coroutines and listeners. One coroutine fills in the image cache
 * size, and another selects the stored font size in a spinner whose listener writes each choice
 * back. A single click listener serves three buttons, chosen by index. The font size lives under
 * one key in a private shared preferences file, and each entry of sizes is an array whose first
 * element is that stored key.
 */
package settings

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.HomeApi
import com.norvevo.nextmovie.ui.setting.SettingsFragment
import constants.AppConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.AppInfo

private const val FONT_SIZE = "font_size"

private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

/** Measures the Glide disk cache (on the caller's IO dispatcher) and shows it formatted. */
class CacheSizeCoroutine(private val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val size = fragment.getGlideCacheSize()
        // The size is read on the caller's dispatcher; only the text update moves to the main
        // thread, where views must be touched.
        withContext(Dispatchers.Main) { fragment.binding.cacheSizeText.text = fragment.formatSize(size) }
    }
}

/** Selects the stored font size, "default" when none is stored. */
class FontSizeCoroutine(private val sizes: List<Array<String>>, private val spinner: Spinner) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val stored = prefs(spinner.context).getString(FONT_SIZE, "default")
        // indexOfFirst gives -1 when no entry has the stored key, and coerceAtLeast turns that
        // into the first entry, so a key with no entry selects the first one.
        spinner.setSelection(sizes.indexOfFirst { it[0] == stored }.coerceAtLeast(0))
    }
}

class FontSizeSelectedListener(private val sizes: List<Array<String>>, private val fragment: SettingsFragment) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // This stores the first element of the chosen entry, so position must be a valid index
        // into sizes.
        prefs(fragment.requireContext()).edit().putString(FONT_SIZE, sizes[position][0]).apply()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

/** 0: clear the image cache, 1: check for a new version, 2: open the website. */
class SettingsClickListener(private val fragment: SettingsFragment, private val i: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val context = fragment.requireContext()
        when (i) {
            0 -> fragment.lifecycleScope.launch {
                Glide.get(context).clearMemory()
                // Glide needs clearMemory on the main thread and clearDiskCache off it. The size
                // is refreshed only after the disk clear returns.
                withContext(Dispatchers.IO) { Glide.get(context).clearDiskCache() }
                fragment.updateCacheSize()
            }
            1 -> fragment.lifecycleScope.launch {
                try {
                    fragment.showVersionDialog(Api.create<HomeApi>().checkVersion(AppInfo.getAppVersion(context)).data)
                } catch (e: Exception) {
                    fragment.viewModel.errorMsg = "خطا در بررسی نسخه"
                }
            }
            2 -> fragment.viewModel.setUrl(AppConstants.WEBSITE_LINK)
        }
    }
}
