/*
 * Takes the game's calls for an extern module, by function name.
 */
package com.landaren.combo.extern.api

interface IComboExternDispatcher {
    fun invoke(functionName: String, params: String?, index: Int)

    fun invokeReturn(functionName: String, params: String?): String?
}
