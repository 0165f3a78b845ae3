package callbacks

import android.util.Log
import constants.AppConstants

/** Logs that a list started over; id names the list. */
fun ResetCallback(id: Int): (Any?) -> Unit = { Log.i(AppConstants.TAG, "resetDataset $id") }
