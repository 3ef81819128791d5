/*
 * Base for plugins. It holds the context that Astrolabe.init attaches and the parsed config, which
 * stays unassigned until parseInitACCConfigData sets it.
 */
package com.landaren.astrolabe.core.plugin

import android.content.Context
import com.landaren.astrolabe.core.info.ACCBaseConfig

abstract class BasePlugin<T : ACCBaseConfig> : IPlugin {
    lateinit var accConfig: T

    override var context: Context? = null

    abstract override fun parseInitACCConfigData(data: Any): T?
}
