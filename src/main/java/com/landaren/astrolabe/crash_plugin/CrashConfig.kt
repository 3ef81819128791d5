package com.landaren.astrolabe.crash_plugin

enum class CrashType {
    JAVA, NATIVE, ANR
}

interface CrashCallback {
    /** On the crashing thread, before the process goes on to the earlier handler. */
    fun onSyncCrash(type: Enum<CrashType>, path: String, emergency: String)

    /** For a crash recorded while the process lives on, such as an ANR. */
    fun onAsyncCrash(type: Enum<CrashType>, params: Map<String, String>)
}

class CrashConfig private constructor(val crashCallback: CrashCallback?, val anrEnable: Boolean) {
    class Builder {
        private var crashCallback: CrashCallback? = null
        private var anrEnable = false

        fun setCrashCallBack(callback: CrashCallback) = apply { crashCallback = callback }

        fun setAnrEnable(enable: Boolean) = apply { anrEnable = enable }

        fun build() = CrashConfig(crashCallback, anrEnable)
    }
}
