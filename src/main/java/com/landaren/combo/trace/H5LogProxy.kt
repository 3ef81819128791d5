/*
 * Logs each H5 event map at info level in its toString form.
 */
package com.landaren.combo.trace

import android.util.Log

object H5LogProxy {
    const val TAG = "H5LogProxy"

    fun recordEvent(event: Map<String, Any?>) {
        Log.i(TAG, event.toString())
    }
}
