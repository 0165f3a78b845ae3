package callbacks

import android.util.Log
import constants.AppConstants

/** Logs that a list's data set started over; id tells the lists apart in the log. */
class ResetCallback(val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        Log.i(AppConstants.TAG, "resetDataset $id: $value")
    }
}
