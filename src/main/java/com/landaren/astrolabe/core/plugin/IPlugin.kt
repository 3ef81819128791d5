/*
 * Contract driven by Astrolabe.init, which sets context and then calls parseInitACCConfigData and
 * init; start, stop and destroy are left to other callers.
 */
package com.landaren.astrolabe.core.plugin

import android.content.Context
import com.landaren.astrolabe.core.info.ACCBaseConfig

interface IPlugin {
    val NAME: String
    val ID: Int
    val VERSION: String

    /** The application context, attached by Astrolabe.init. */
    var context: Context?

    fun parseInitACCConfigData(data: Any): ACCBaseConfig?

    fun init()

    fun start()

    fun stop()

    fun destroy()
}
