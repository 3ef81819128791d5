package com.landaren.combo.info

import com.landaren.combo.config.ConfigCenter

object SDKInfo {
    /**
     * The kind of client the game runs as (2 and 8 have their own watermark paths), from the setting.
     */
    fun getClientType(): Int = ConfigCenter.setting().optInt("client_type", 1)
}
