package com.landaren.combo.interf

/**
 * Times named actions. No module of this project implements it.
 */
interface IPerformanceModule {
    fun onActionStart(action: String, type: String)

    fun onActionEnd(action: String, result: String)
}
