package com.landaren.astrolabe.core.common

object Params {
    /**
     * What the app was initialised with. isAreaSensitive splits reports by area (CN and OS ids);
     * isShenheReportSizeLimit bounds the size of each upload.
     */
    object App {
        @Volatile
        var symbolId: String = ""

        @Volatile
        var isAreaSensitive: Boolean = false

        @Volatile
        var isShenheReportSizeLimit: Boolean = false
    }
}
