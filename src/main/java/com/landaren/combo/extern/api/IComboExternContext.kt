/*
 * What an extern module can ask of the framework: the channel id, its own config, and result
 * callbacks for an invoke.
 */
package com.landaren.combo.extern.api

import org.json.JSONObject

interface IComboExternContext {
    fun getComboChannelId(): Int

    fun getSelfConfig(): JSONObject?

    fun newCallBack(index: Int, functionName: String): IComboExternCallback

    interface IComboExternCallback {
        fun callback(code: Int, msg: String)

        fun callbackSuccess(module: String, data: String)
    }
}
