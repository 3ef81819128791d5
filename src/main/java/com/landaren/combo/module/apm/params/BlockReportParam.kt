package com.landaren.combo.module.apm.params

/**
 * A "block_report" call; dmpFlag 1 dumps the main thread, anything else the calling thread.
 */
data class BlockReportParam(
    var threadId: Int = 0,
    var dmpFlag: Int = 0,
    var threadTag: String? = null,
    var duration: Long = 0,
    var timestamp: Long = 0,
    var dataJson: String? = null
)
