package com.landaren.combo.framework

import com.landaren.combo.MHYCombo
import com.landaren.combo.base.IInvokeCallback

/**
 * Delivers the result of an invoke to the listener that the game registered with MHYCombo.
 */
class DefaultInvokeCallback(
    private val index: Int,
    private val functionName: String,
    private val module: String
) : IInvokeCallback {
    override fun callback(code: Int, msg: String) {
        MHYCombo.invokeListener?.onInvokeResult(index, module, functionName, code, msg)
    }
}
