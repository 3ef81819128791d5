/*
 * Routes a game call by module key to a framework dispatcher, then to an extern dispatcher, and
 * answers with error -10 if neither exists. Broadcasts go first to framework modules, then to
 * extern modules, in map order. Results of asynchronous calls reach the game only through
 * invokeListener.
 */
package com.landaren.combo

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IGameLifecycle
import com.torvinor.module.platform.data.SDKData

/**
 * The game's entry: invokes module functions by module key and announces the game lifecycle,
 * environment and language to every loaded module.
 */
object MHYCombo {
    /**
     * index is the one the game passed to invoke, and it lets the game match a result to its call.
     */
    fun interface InvokeListener {
        fun onInvokeResult(index: Int, module: String, functionName: String, code: Int, message: String)
    }

    /**
     * DefaultInvokeCallback reads this for every result; while it is null, results are dropped.
     */
    @Volatile
    @JvmStatic
    var invokeListener: InvokeListener? = null

    /**
     * Null when no module under "login", framework or extern, implements IAccountModule.
     */
    @JvmStatic
    fun accountModule(): IAccountModule? = ComboInternal.module("login") as? IAccountModule

    @JvmStatic
    fun invoke(module: String, functionName: String, params: String?, index: Int) {
        val dispatcher = ComboInternal.dispatchers[module]
        val externDispatcher = ComboInternal.externDispatchers[module]
        // A framework dispatcher wins over an extern one under the same key. An unknown module
        // with a negative index gets no reply at all.
        when {
            dispatcher != null -> dispatcher.invoke(functionName, params, index)
            externDispatcher != null -> externDispatcher.invoke(functionName, params, index)
            index >= 0 -> DefaultInvokeCallback(index, functionName, module)
                .callback(-10, "no such module: $module found in combo.")
        }
    }

    @JvmStatic
    fun invokeReturn(module: String, functionName: String, params: String?): String? {
        val dispatcher = ComboInternal.dispatchers[module]
        val externDispatcher = ComboInternal.externDispatchers[module]
        // The error answer is a JSON string whose ret is the string "-10", not a number.
        return when {
            dispatcher != null -> dispatcher.invokeReturn(functionName, params)
            externDispatcher != null -> externDispatcher.invokeReturn(functionName, params)
            else -> "{\"ret\":\"-10\",\"msg\":\"no such module: $module found in combo.\"}"
        }
    }

    @JvmStatic
    fun setEnvironment(env: Int) {
        // ConfigCenter is updated before the modules are told, so a module that reads
        // currentConfig() during setEnvironment already sees the new value.
        ConfigCenter.setEnv(env)
        ComboInternal.modules.values.forEach { it.setEnvironment(env) }
        ComboInternal.externModules.values.forEach { it.setEnvironment(env) }
    }

    @JvmStatic
    fun setLanguage(lang: String) {
        ComboInternal.modules.values.forEach { it.setLanguage(lang) }
        ComboInternal.externModules.values.forEach { it.setLanguage(lang) }
    }

    @JvmStatic
    fun onGameInitStart() {
        lifecycles().forEach { it.onGameInitStart() }
        ComboInternal.externModules.values.forEach { it.onGameInitStart() }
    }

    @JvmStatic
    fun onGameInitSuccess() {
        lifecycles().forEach { it.onGameInitSuccess() }
        ComboInternal.externModules.values.forEach { it.onGameInitSuccess() }
    }

    @JvmStatic
    fun onGameEnter(userId: String, region: String) {
        // Role and server are stored in SDKData before any module hears of the entry.
        SDKData.getInstance().gameData.roleId = userId
        SDKData.getInstance().gameData.serverId = region
        lifecycles().forEach { it.onGameEnter(userId, region) }
        ComboInternal.externModules.values.forEach { it.onGameEnter(userId, region) }
    }

    @JvmStatic
    fun onGameExit() {
        lifecycles().forEach { it.onGameExit() }
        ComboInternal.externModules.values.forEach { it.onGameExit() }
    }

    @JvmStatic
    fun onGameReconnection() {
        lifecycles().forEach { it.onGameReconnection() }
        ComboInternal.externModules.values.forEach { it.onGameReconnection() }
    }

    /**
     * Only framework modules that also implement IGameLifecycle are included. Extern modules are
     * called directly, because their interface declares the lifecycle methods.
     */
    private fun lifecycles() = ComboInternal.modules.values.filterIsInstance<IGameLifecycle>()
}
