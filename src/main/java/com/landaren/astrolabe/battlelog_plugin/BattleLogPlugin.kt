/*
 * Plugin with ID 1010 whose lifecycle hooks do nothing; the only work is in config parsing, which
 * ignores its input.
 */
package com.landaren.astrolabe.battlelog_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin

class BattleLogPlugin: BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = TAG
    override val ID: Int
        get() = 1010
    override val VERSION: String
        get() = "2.55.6"


    /**
     * Each call replaces accConfig with a new default ACCBaseConfig and returns that same
     * instance.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        // do nothing
    }

    override fun start() {
        // do nothing
    }

    override fun stop() {
        // do nothing
    }

    override fun destroy() {
        // do nothing
    }



    companion object {
        private const val TAG = "BattleLogPlugin"
    }
}
