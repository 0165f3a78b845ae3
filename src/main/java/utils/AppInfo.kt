/*
 * Reads the installed app's version name, or an empty string when it has none.
 */
package utils

import android.content.Context

object AppInfo {
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
