/*
 * Holds the APM's process-wide state. init stores the params, copies symbolId into Params and
 * hands the application and box config to each plugin before calling its init. The setters update
 * volatile ids that AppInfo reads afresh whenever an event is built, so a report carries the
 * values set before it was built. The box config reaches plugins only if setBoxConfig is called
 * before init.
 */
package com.landaren.astrolabe.core

import android.app.Application
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.BaseUtils
import org.json.JSONObject

/**
 * The APM core: holds what the app was initialised with, the ids that travel in every report, and
 * the plugins of the last init.
 */
object Astrolabe {
    private const val TAG = "Astrolabe"

    /**
     * Written into APMInfo.SDKVersion of every event.
     */
    const val sdkVersion = "2.55.6"

    enum class AREA(val value: String) {
        CN("cn"), OS("os")
    }

    enum class CompileType {
        DEBUG, RELEASE
    }

    @Suppress("ClassName")
    enum class FTC_LRSAG(val value: Int) {
        UNKNOWN(0), NOT_LRSAG(1), LRSAG(2);

        companion object {
            /**
             * Any unlisted value maps to UNKNOWN; for example 5 gives UNKNOWN.
             */
            fun fromValue(value: Int): FTC_LRSAG = values().firstOrNull { it.value == value } ?: UNKNOWN
        }
    }

    @Suppress("ClassName")
    enum class FTC_SWITCH(val value: Int) {
        OFF(0), ON(1);

        companion object {
            /**
             * Any value other than 0 or 1 maps to OFF; for example 2 gives OFF.
             */
            fun fromValue(value: Int): FTC_SWITCH = values().firstOrNull { it.value == value } ?: OFF
        }
    }

    /**
     * JvmOverloads lets Java callers omit the trailing booleans; useDeviceName decides whether
     * DeviceInfo reads the device name.
     */
    class ConfigParams @JvmOverloads constructor(
        val appId: String,
        val appKey: String,
        val appVersion: String,
        val compileType: CompileType,
        val area: AREA,
        val symbolId: String,
        val accEnabled: Boolean = false,
        val useDeviceName: Boolean = false
    )

    class Builder(val params: ConfigParams) {
        /**
         * Kept in the order added, which is also the order init runs them.
         */
        internal val plugins = mutableListOf<IPlugin>()

        fun addPlugin(plugin: IPlugin): Builder {
            plugins.add(plugin)
            return this
        }
    }

    /** The plugins of one init. */
    class APM internal constructor(private val plugins: List<IPlugin>) {
        /**
         * Returns the first plugin that is an instance of clazz, so with two of one class the one
         * added earlier wins; returns null when none matches.
         */
        fun <T> getPlugin(clazz: Class<T>): T? = plugins.firstOrNull { clazz.isInstance(it) }?.let { clazz.cast(it) }
    }

    @Volatile
    var application: Application? = null
        private set

    @Volatile
    var params: ConfigParams? = null
        private set

    @Volatile
    private var apm: APM? = null

    @Volatile var userId = ""
        private set
    @Volatile var accountId = ""
        private set
    @Volatile var userDeviceId = ""
        private set
    @Volatile var region = ""
        private set
    @Volatile var channel = ""
        private set
    @Volatile var lrsag = FTC_LRSAG.UNKNOWN
        private set
    @Volatile var ftcSwitch = FTC_SWITCH.OFF
        private set

    /** Custom data for every report; when set it replaces the custom data of each call. */
    @Volatile
    var customData: Map<String, String>? = null
        private set

    @Volatile
    private var boxConfig = JSONObject()

    /**
     * Before init this is CN, so reports and upload configs fall back to "cn".
     */
    val internalArea: AREA
        get() = params?.area ?: AREA.CN

    /**
     * Stores the params, then attaches the application to each added plugin, hands it the box
     * config and inits it.
     */
    fun init(app: Application, builder: Builder) {
        application = app
        params = builder.params
        // PluginEvent reads it from Params and adds it as SymbolId to every plugin's data.
        Params.App.symbolId = builder.params.symbolId
        BaseUtils.init(app)
        // A snapshot, so addPlugin calls made after init do not change the APM.
        val plugins = builder.plugins.toList()
        apm = APM(plugins)
        for (plugin in plugins) {
            // The context is set first because plugin inits return early without one.
            plugin.context = app
            // Plugins get the box config as it stands at this moment; later setBoxConfig calls do
            // not reach them.
            plugin.parseInitACCConfigData(boxConfig)
            plugin.init()
            log.i(TAG, "plugin ${plugin.NAME} ${plugin.VERSION} (${plugin.ID}) initialised")
        }
    }

    /** Null before init. */
    fun getAPM(): APM? = apm

    fun setUserId(id: String) {
        userId = id
    }

    fun setAccountId(id: String) {
        accountId = id
    }

    fun setUserDeviceId(id: String) {
        userDeviceId = id
    }

    fun setRegion(region: String) {
        this.region = region
    }

    fun setChannel(channel: String) {
        this.channel = channel
    }

    fun setLrsag(lrsag: FTC_LRSAG) {
        this.lrsag = lrsag
    }

    fun setFtcSwitch(ftcSwitch: FTC_SWITCH) {
        this.ftcSwitch = ftcSwitch
    }

    /**
     * A JSON object of strings; blank or "{}" clears it, anything else that does not parse is
     * logged and leaves it unchanged.
     */
    fun setCustomData(json: String) {
        if (json.isBlank()) {
            customData = null
            return
        }
        try {
            val obj = JSONObject(json)
            // getString turns non-string values into text, so {"a":1} stores "1"; an empty object
            // yields null, which clears the data.
            customData = obj.keys().asSequence().associateWith { obj.getString(it) }.ifEmpty { null }
        } catch (e: Exception) {
            log.w(TAG, "setCustomData: invalid json", e)
        }
    }

    fun setBoxConfig(json: String) {
        try {
            // Replaced only when the whole string parses.
            boxConfig = JSONObject(json)
        } catch (e: Exception) {
            log.w(TAG, "setBoxConfig: invalid json", e)
        }
    }

    /**
     * Null for a missing key; other values are stringified, so {"rate":5} gives "5".
     */
    fun getBoxConfigByKey(key: String): String? = boxConfig.opt(key)?.toString()
}
