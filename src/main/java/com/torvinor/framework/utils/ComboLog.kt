/*
 * Logs verbose, debug and warning messages under the single tag Combo, with an optional throwable.
 */
package com.torvinor.framework.utils

import android.util.Log

object ComboLog {
    private const val TAG = "Combo"

    fun v(msg: String) {
        Log.v(TAG, msg)
    }

    fun d(msg: String, tr: Throwable? = null) {
        Log.d(TAG, msg, tr)
    }

    fun w(msg: String, tr: Throwable? = null) {
        Log.w(TAG, msg, tr)
    }
}
