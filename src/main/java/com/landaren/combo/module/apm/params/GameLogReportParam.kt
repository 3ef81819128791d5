package com.landaren.combo.module.apm.params

/**
 * A "gamelog_report" call; priority 0 is high, and dataJson is a JSON object of strings.
 */
data class GameLogReportParam(
    var logType: String? = null,
    var stackTrace: String? = null,
    var title: String? = null,
    var priority: Int? = null,
    var dataJson: String? = null
)
