/*
 * Interprets the genMark response and either reports one failure through the RemoteCallBack with
 * an SDK code or passes the returned image URL to RemoteRepository.downloadRuneMark. Checks run in
 * order: HTTP status (-10003), empty body (-10004), retcode -4002 (-10006), any other nonzero
 * retcode (-10005), missing data.url (-10007), then JSON parse failure (-10008). Each failure path
 * returns right after its callback, so a response never produces two outcomes.
 */
package com.landaren.sdk.runemark.internal.repository

import android.util.Log
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 主要分四类情况
 * 1. 非200
 * 2. retCode = -4002 重要限制流程
 * 3. retCode not 0
 * 4. 拿到地址
 */
internal class GenMarkResponseHandler(private val remoteCallBack: RemoteCallBack) :
    ((Response) -> Unit) {
    override fun invoke(response: Response) {
        Log.i(
            "RuneMarkSDK",
            "gen url response code=${response.code} message=${response.message}"
        )
        if (!response.isSuccessful) {
            remoteCallBack.requestFailed(
                "gen url server error code=${response.code} message=${response.message}",
                -10003
            )
            return
        }
        // string() reads the whole body in one go, and a body can be consumed only once.
        val responseStr = response.body?.string()
        if (responseStr.isNullOrEmpty()) {
            remoteCallBack.requestFailed(
                "gen url server response null",
                -10004
            )
            return
        }

        val responseObj: JSONObject
        try {
            responseObj = JSONObject(responseStr)
            // optInt gives 0 when retcode is absent, so a body without it is treated as success
            // and goes on to the URL check.
            val retCode = responseObj.optInt("retcode")
            val message = responseObj.optString("message")
            if (retCode != 0) {
                if (retCode == -4002) {
                    remoteCallBack.requestFailed(
                        "gen url server response rune mark close code=$retCode message=$message",
                        -10006
                    )
                    return
                }
                remoteCallBack.requestFailed(
                    "gen url server response request error code=$retCode message=$message",
                    -10005
                )
                return
            }
            var runeMarkUrl: String? = null
            responseObj.optJSONObject("data")?.let {
                // optString gives an empty string when url is missing, so a missing key and a
                // missing data object both end at -10007.
                runeMarkUrl = it.optString("url")
            }
            if (runeMarkUrl.isNullOrEmpty()) {
                remoteCallBack.requestFailed(
                    "gen url server response url null",
                    -10007
                )
                return
            }
            // The non-null assertion holds because of the isNullOrEmpty check above; the same
            // callback is passed on, so the caller's final success or failure comes from the
            // download handlers.
            RemoteRepository.downloadRuneMark(runeMarkUrl!!, remoteCallBack)
        } catch (e: JSONException) {
            Log.e(
                "RuneMarkSDK",
                "gen url parse server response error:${e.message}"
            )
            e.printStackTrace()
            remoteCallBack.requestFailed(
                "gen url parse server response error",
                -10008
            )
        }
    }
}
