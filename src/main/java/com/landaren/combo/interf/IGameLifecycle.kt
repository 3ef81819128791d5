/*
 * Callbacks a module gets as the game initialises, enters, exits and reconnects.
 */
package com.landaren.combo.interf

interface IGameLifecycle {
    fun onGameInitStart()

    fun onGameInitSuccess()

    fun onGameEnter(userId: String, region: String)

    fun onGameExit()

    fun onGameReconnection()
}
