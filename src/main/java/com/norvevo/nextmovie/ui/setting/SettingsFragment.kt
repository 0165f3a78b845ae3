/*
 * Runs the settings screen. It fills a font-size spinner, shows the app version and the image
 * cache size, and wires three action rows to SettingsClickListener with indices 0 to 2.
 * updateCacheSize shows a placeholder and hands the size work to CacheSizeCoroutine on the IO
 * dispatcher; getGlideCacheSize and formatSize give the total of the disk cache folder and turn a
 * byte count into text. showVersionDialog uses the type of a CheckVersionResponse to choose
 * between an update prompt and an up-to-date notice.
 */
package com.norvevo.nextmovie.ui.setting

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norvevo.nextmovie.models.home.CheckVersionResponse
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nextappstm.nextmovie.R
import base.BaseViewModel
import dialogs.DialogClickListener
import settings.CacheSizeCoroutine
import settings.FontSizeCoroutine
import settings.FontSizeSelectedListener
import settings.SettingsClickListener
import utils.AppInfo
import databinding.SettingsBinding
import java.io.File
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {
  lateinit var binding: SettingsBinding
  lateinit var viewModel: BaseViewModel

  /**
   * Picks the unit from floor(log base 1024 of size). For example, 1536 gives about 1.057, so
   * digitGroups is 1, and 1536/1024 prints as "1.5 KB". String.format uses the default locale, so
   * the decimal mark may be a comma.
   */
  fun formatSize(size: Long): String {
    // Zero and negative sizes return early, before log10 would receive a non-positive argument.
    if (size <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
    return String.format("%.1f %s", size / 1024.0.pow(digitGroups), units[digitGroups])
  }

  fun getGlideCacheSize(): Long {
    // Glide's default disk cache folder
    val cacheDir = File(requireContext().cacheDir, "image_manager_disk_cache")
    if (!cacheDir.exists()) return 0L
    // Walks the folder recursively and adds up the lengths of regular files only, leaving out
    // directory entries.
    return cacheDir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
  }

  fun showVersionDialog(response: CheckVersionResponse) {
    // Types "latest" and "nothing" fall through to the up-to-date dialog; any other type shows the
    // update prompt.
    if (response.type != "latest" && response.type != "nothing") {
      val title = if (response.type == "force") "نیازمند به\u200cروزرسانی" else "به\u200cروزرسانی"
      val builder = MaterialAlertDialogBuilder(requireContext())
        .setTitle(title)
        .setMessage("نسخه جدیدی از برنامه در دسترس است (" + response.latest_version + ")")
        .setIcon(R.drawable.baseline_autorenew_24)
        .setCancelable(response.type != "force")
        .setPositiveButton("دانلود نسخه جدید", DialogClickListener(1, response, this))
      if (response.type != "force") {
        builder.setNegativeButton("بستن", null)
      }
      builder.show()
      return
    }
    MaterialAlertDialogBuilder(requireContext())
      .setTitle("به\u200cروز هستید")
      .setMessage("شما از آخرین نسخه استفاده می\u200cکنید\nنسخه فعلی: " + AppInfo.getAppVersion(requireContext()))
      .setIcon(R.drawable.baseline_autorenew_24)
      .setPositiveButton("باشه", null)
      .show()
  }

  @SuppressLint("SetTextI18n")
  fun updateCacheSize() {
    // Placeholder text stays until CacheSizeCoroutine writes the computed size.
    binding.cacheSizeText.text = "درحال محاسبه..."
    lifecycleScope.launch(Dispatchers.IO, block = CacheSizeCoroutine(this))
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = SettingsBinding.inflate(inflater, container,false)

    return binding.root
  }

  @SuppressLint("SetTextI18n")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Each entry is a pair of value and label, starting with "default", followed by 10 to 50 px,
    // for 42 entries in all. The adapter shows only the labels, so the coroutine and listener use
    // this list to map spinner positions back to values.
    val fontSize = mutableListOf(
      arrayOf("default", "پیشفرض")
    )
    for (i in 10..50) {
      fontSize.add(arrayOf("$i", "${i}px"))
    }

    val fontSizeAdapter = ArrayAdapter(requireContext(), R.layout.filter_spinner_item, fontSize.map { it[1] })
    val fontSizeSpinner: Spinner = binding.atFontSize
    fontSizeSpinner.adapter = fontSizeAdapter

    // Uses the view lifecycle scope, so the coroutine is cancelled when the view is destroyed even
    // if the fragment instance stays alive.
    viewLifecycleOwner.lifecycleScope.launch(block = FontSizeCoroutine(fontSize, fontSizeSpinner))

    fontSizeSpinner.onItemSelectedListener = FontSizeSelectedListener(fontSize, this@SettingsFragment)

    // The viewModel is shared with the activity, so it is the same BaseViewModel instance that
    // other fragments of that activity get.
    viewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
    binding.appVersionText.text = AppInfo.getAppVersion(requireContext())
    // The index passed to SettingsClickListener tells the three rows apart.
    binding.actionView0.setOnClickListener(SettingsClickListener(this, 0))
    updateCacheSize()

    binding.actionView2.setOnClickListener(SettingsClickListener(this, 2))
    binding.actionView1.setOnClickListener(SettingsClickListener(this, 1))
  }
}
