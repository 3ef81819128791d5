/*
 * Receives the outcome of BaseEvent.getEvent: onSuccess gets the built envelope and onFailed gets
 * the exception. easyLogCallback only logs, naming the envelope's msgId on success.
 */
package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.log.log
import org.json.JSONObject

/**
 * Hears whether an event could be built.
 */
interface BaseCallback {
    fun onSuccess(event: JSONObject)

    fun onFailed(e: Throwable)

    companion object {
        val easyLogCallback = object : BaseCallback {
            override fun onSuccess(event: JSONObject) {
                log.i("Event", "event ${event.optString("msgId")} built")
            }

            override fun onFailed(e: Throwable) {
                log.e("Event", "event build failed", e)
            }
        }
    }
}
