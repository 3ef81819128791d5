package com.landaren.combo.interf

import com.landaren.combo.base.IInvokeCallback

interface IInstallationModuleInternal : IComboModuleInterfaceRoot, IGameLifecycle {
    fun installApk(path: String, callback: IInvokeCallback)

    fun deleteApk(path: String)

    fun moveApk(): String

    /**
     * Hears the answer of the screen that installApk opened.
     */
    fun handleInstallActivityResult(requestCode: Int, resultCode: Int)
}
