/*
 * A plugin with a fixed name, id and version. Its lifecycle does nothing.
 */
package com.landaren.astrolabe.replay_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin

/**
 * Registers beside BattleLogPlugin and, like it, does nothing in its lifecycle.
 */
class ReplayPlugin : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = "ReplayPlugin"
    override val ID: Int
        get() = 1009
    override val VERSION: String
        get() = "2.55.6"

    /**
     * The data is ignored; a new default config is stored and returned.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {}

    override fun start() {}

    override fun stop() {}

    override fun destroy() {}
}
