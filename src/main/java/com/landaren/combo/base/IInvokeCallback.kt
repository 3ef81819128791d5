/*
 * Receives the result code and message of one invoked function.
 */
package com.landaren.combo.base

interface IInvokeCallback {
    fun callback(code: Int, msg: String)
}
