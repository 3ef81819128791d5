package com.landaren.combo.framework

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.extern.api.IComboExternContext
import org.json.JSONObject

/**
 * What the framework hands to an extern module: the channel, the module's own part of the setting,
 * and callbacks that reach the game's listener.
 */
class ComboExternContext(private val moduleKey: String) : IComboExternContext {
    override fun getComboChannelId(): Int = ConfigCenter.setting().optInt("channel_id")

    override fun getSelfConfig(): JSONObject? =
        ConfigCenter.setting().optJSONObject("modules")?.optJSONObject(moduleKey)

    override fun newCallBack(index: Int, functionName: String): IComboExternContext.IComboExternCallback {
        return object : IComboExternContext.IComboExternCallback {
            override fun callback(code: Int, msg: String) {
                DefaultInvokeCallback(index, functionName, moduleKey).callback(code, msg)
            }

            override fun callbackSuccess(module: String, data: String) {
                DefaultInvokeCallback(index, functionName, module).callback(0, data)
            }
        }
    }
}
