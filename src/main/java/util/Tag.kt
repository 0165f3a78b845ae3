/*
 * Re-exports the app's log tag for the util package.
 */
package util

import constants.AppConstants

val TAG = AppConstants.TAG
