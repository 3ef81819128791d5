/*
 * The calls every framework module receives: init at load, then each environment and language
 * change.
 */
package com.landaren.combo.interf

import android.app.Application

interface IComboModuleInterfaceRoot {
    fun init(context: Application)

    fun setEnvironment(env: Int)

    fun setLanguage(lang: String)
}
