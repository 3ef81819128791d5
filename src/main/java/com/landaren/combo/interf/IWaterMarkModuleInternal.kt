/*
 * Extends the watermark module with calls that cover or uncover a given window.
 */
package com.landaren.combo.interf

import android.view.Window

interface IWaterMarkModuleInternal : IWaterMarkModule {
    fun coverWaterMark(window: Window)

    fun removeWaterMark(window: Window)
}
