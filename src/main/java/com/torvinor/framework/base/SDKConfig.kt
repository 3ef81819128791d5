package com.torvinor.framework.base

import android.app.Activity

class SDKConfig private constructor() {
    /** The game activity, set when it is created. */
    lateinit var activity: Activity

    companion object {
        private val instance = SDKConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
