/*
 * Single-method listener receiving a RuneMarkImageView, a Window and the original width and
 * height.
 */
package com.landaren.sdk.runemark

import android.view.Window

import com.landaren.sdk.runemark.internal.view.RuneMarkImageView

interface WindowSizeChangeCallback {
    /**
     * 窗口尺寸变化时相应
     */
    fun onChange(view: RuneMarkImageView, window: Window, oriWidth: Int, oriHeight: Int)
}
