package com.landaren.combo.base

/**
 * Entry of a module for the game's calls by function name.
 */
interface IComboDispatcher {
    fun invoke(functionName: String, params: String?, index: Int)

    fun invokeReturn(functionName: String, params: String?): String?
}
