/*
 * Reads assets/combo_config.json on the first call to setting() and caches it. currentConfig and
 * prodConfig build new views on each call; a missing key gives false or an empty map.
 */
package com.landaren.combo.config

import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The environment that the game set, and the rest from the app's setting, assets/combo_config.json.
 */
object ConfigCenter {
    class CurrentConfig(val env: Int, val isOversea: Boolean)

    class ProdConfig(val config: Map<String, Any>)

    @Volatile
    private var env = 0

    private var setting: JSONObject? = null

    fun setEnv(env: Int) {
        this.env = env
    }

    fun currentConfig() = CurrentConfig(env, setting().optBoolean("oversea"))

    fun prodConfig(): ProdConfig {
        val json = setting().optJSONObject("prod_config") ?: JSONObject()
        return ProdConfig(json.keys().asSequence().associateWith { json.get(it) })
    }

    @Synchronized
    fun setting(): JSONObject {
        // A missing asset or bad JSON throws here, and nothing is cached, so the next call reads
        // the file again.
        return setting ?: JSONObject(
            ComboApplication.getContext().assets.open("combo_config.json").bufferedReader().use { it.readText() }
        ).also { setting = it }
    }
}
