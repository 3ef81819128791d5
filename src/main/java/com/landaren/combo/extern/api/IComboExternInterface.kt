package com.landaren.combo.extern.api

import android.app.Application

/**
 * A module loaded from the extern maps; it reaches the framework only through its context.
 */
interface IComboExternInterface {
    fun init(context: Application, comboExternContext: IComboExternContext)

    fun setEnvironment(env: Int)

    fun setLanguage(lang: String)

    fun onGameInitStart()

    fun onGameInitSuccess()

    fun onGameReconnection()

    fun onGameEnter(userId: String, region: String)

    fun onGameExit()
}
