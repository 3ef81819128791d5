/*
 * Starts the two network steps of fetching a watermark. requestMarkUrl checks the size, turns the
 * JSON token into a header string and posts to genMark; GenMarkResponseHandler then calls
 * downloadRuneMark with the returned URL. Both steps go through
 * NetRequestClient.requestNetWithRetry, and both their handlers share one RemoteCallBack, so the
 * caller only sees the last result.
 */
package com.landaren.sdk.runemark.internal.repository

import android.util.Log
import com.landaren.sdk.runemark.constant.RuneMarkTokenType
import com.landaren.sdk.runemark.internal.RuneMarkConfig
import com.landaren.sdk.runemark.internal.network.NetRequestClient
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 所有的网络请求入口
 */
internal object RemoteRepository {

    private val MEDIA_TYPE_JSON: MediaType = "application/json; charset=utf-8".toMediaType()


    /**
     *  请求水印URL
     *  width、height 用于判断屏幕是否支持且是否开启水印
     */
    @Throws(JSONException::class)
    fun requestMarkUrl(
        width: Int,
        height: Int,
        content: String,
        tokenInfo: String,
        tokenType: RuneMarkTokenType,
        remoteCallBack: RemoteCallBack
    ) {

        //屏幕尺寸不为正符合异形屏开启的条件
        if (width <= 0 || height <= 0) {
            // Rejects the request before any token parsing or network work; for example, width 0
            // or height -1 ends here with -10015.
            remoteCallBack.requestFailed(
                "special ratio request illegal ratio $width|$height",
                -10015
            )
            return
        }


        val tokenTransformString: String
        try {
            val tokenInfoJson = JSONObject(tokenInfo)
            var unityTokenStr = ""
            // Each top-level key becomes key=value; so {"a":"x","b":2} yields a=x;b=2; before the
            // final semicolon is stripped. Nested values are written out as their JSON text.
            tokenInfoJson.keys().forEach {
                unityTokenStr += (it + "=" + tokenInfoJson[it] + ";")
            }
            tokenTransformString = unityTokenStr.removeSuffix(";")
        } catch (e: JSONException) {
            Log.e("RuneMarkSDK", "parse token error:${e.message}")
            e.printStackTrace()
            // A token that is not a JSON object ends here with -10001, and no request is sent.
            remoteCallBack.requestFailed("parse token error", -10001)
            return
        }


        // Width and height go in both the body and the size check; the host comes from the
        // configured inner environment, and the token type is sent as its numeric typeValue.
        val request = Request.Builder()
            .addHeader("x-rpc-unify_token", tokenTransformString)
            .addHeader("x-rpc-unify_token_type", tokenType.typeValue.toString())
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .url("${RuneMarkConfig.runeMarkInnerEnv.getEnvHost()}/sdk_global/marker/api/genMark")
            .post(
                JSONObject()
                    .apply {
                        put("app_id", RuneMarkConfig.runeMarkAppId)
                        put("content", content)
                        put("height", height)
                        put("width", width)
                    }
                    .toString()
                    .toRequestBody(MEDIA_TYPE_JSON)
            )
            .build()
        // The genMark client and handlers differ from the download step's, but both use the same
        // retry helper.
        NetRequestClient.requestNetWithRetry(
            NetRequestClient.genMarkClient.newCall(request),
            GenMarkFailureHandler(remoteCallBack),
            GenMarkResponseHandler(remoteCallBack)
        )
    }


    /**
     * 下载的单独写一个,防止其它的header的影响
     */
    fun downloadRuneMark(imageUrl: String, remoteCallBack: RemoteCallBack) {
        // Plain GET with none of the token or content-type headers, sent through downloadClient
        // instead of genMarkClient.
        val request = Request
            .Builder()
            .url(imageUrl)
            .build()
        NetRequestClient.requestNetWithRetry(
            NetRequestClient.downloadClient.newCall(request),
            DownloadFailureHandler(remoteCallBack),
            DownloadResponseHandler(remoteCallBack)
        )
    }
}
