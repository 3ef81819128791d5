/*
 * Wraps the Astrolabe monitoring SDK behind IAPMModule as one process-wide singleton. The host
 * calls init first to store the Application and extern context. It then calls initConfig to read
 * identity and resource-backed settings, and start with a JSON string that picks which plugins are
 * added before Astrolabe.init runs. Later calls either forward values straight to Astrolabe or
 * AstrolabePluginManager, or parse a JSON payload and pass its fields on. FPS calls share one
 * lazily built FPSPlugin and do nothing unless start enabled FPS monitoring.
 */
package com.landaren.combo.module.apm

import android.app.Application
import android.content.res.Resources
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.landaren.astrolabe.battlelog_plugin.BattleLogPlugin
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.fps_plugin.FPSPlugin
import com.landaren.astrolabe.fps_plugin.FPSPluginConfig
import com.landaren.astrolabe.memory_plugin.MemoryConfig
import com.landaren.astrolabe.memory_plugin.MemoryPlugin
import com.landaren.astrolabe.replay_plugin.ReplayPlugin
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.module.apm.params.APMPluginConfig
import com.landaren.combo.module.apm.params.BlockReportParam
import com.landaren.combo.module.apm.params.GameLogReportParam
import com.landaren.combo.module.apm.tools.JSONHelper

object AstrolabeModule : IAPMModule {

    /**
     * Set only by init; while it is null, start returns early and getAPMComboConfigValue returns
     * an empty string.
     */
    private var context: Application? = null

    private var appVersion: String? = null

    private var symbolId: String? = null

    private var appId: String? = null

    private var appSecret: String? = null

    private var area: Astrolabe.AREA? = null

    private var compileType: Astrolabe.CompileType? = null

    private var accEnabled: Boolean = false

    /**
     * Becomes true only after Astrolabe.init and AstrolabePluginManager.start have run, so a start
     * call that returned early for lack of a context can be retried.
     */
    private var isStart: Boolean = false

    private var useDeviceName:Boolean = false

    private var comboExternContext: IComboExternContext? = null

    @Volatile
    private var fpsPlugin: FPSPlugin? = null

    @Volatile
    private var isFPSMonitorEnabled: Boolean = false

    /**
     * Read only when the FPS plugin is first built, so later changes do not reach an existing
     * plugin.
     */
    @Volatile
    private var fpsReportIntervalMinutes: Int = FPSPluginConfig.DEFAULT_INTERVAL_MINUTES

    @Volatile
    private var fpsPriority: Int = 0

    /**
     * Reads app id, secret, area and environment from Android string resources rather than from
     * the arguments, so init must have stored the context first. Null or empty ids are skipped,
     * which leaves any earlier value in Astrolabe.
     */
    fun initConfig(
        version: String?,
        sId: String?,
        aid: String?,
        uid: String?,
        userDeviceId: String?,
        useDeviceName: Boolean
    ) {
        appVersion = version
        symbolId = sId
        appId = getAPMComboConfigValue("symbol_upload_plugin_appId")
        appSecret = getAPMComboConfigValue("symbol_upload_plugin_appSecret")
        // Only the exact value "cn" selects CN; anything else selects OS, including the empty
        // string returned when the resource is missing.
        area = if (getAPMComboConfigValue("symbol_upload_plugin_area") == "cn") {
            Astrolabe.AREA.CN
        } else {
            Astrolabe.AREA.OS
        }
        // Only "debug" selects DEBUG; a missing resource gives RELEASE.
        compileType = if (getAPMComboConfigValue("symbol_upload_plugin_env") == "debug") {
            Astrolabe.CompileType.DEBUG
        } else {
            Astrolabe.CompileType.RELEASE
        }
        Astrolabe.setChannel(comboExternContext?.getComboChannelId().toString())
        this.useDeviceName = useDeviceName

        if (!aid.isNullOrEmpty()) {
            Astrolabe.setAccountId(aid)
        }

        if (!uid.isNullOrEmpty()) {
            Astrolabe.setUserId(uid)
        }

        if (!userDeviceId.isNullOrEmpty()) {
            Astrolabe.setUserDeviceId(userDeviceId)
        }
    }

    fun start(param: String?) {
        // Calls after a successful start are ignored.
        if (isStart) return
        val ctx = context ?: return

        // parse start config
        var parsedParams: APMPluginConfig? = null
        // A null param is parsed as an empty string. If parsing throws, parsedParams stays null
        // and accEnabled keeps its old value. Every plugin below is then skipped, but Astrolabe is
        // still initialised with the base config.
        try {
            parsedParams = JSONHelper.fromJSON(param ?: "", APMPluginConfig::class.java)
            accEnabled = parsedParams?.logback_config?.enable_retrieve ?: false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // These are set before the plugin list is built because getOrCreateFPSPlugin reads the
        // interval and priority when it first creates the plugin.
        isFPSMonitorEnabled = parsedParams?.fps_monitor == true
        fpsReportIntervalMinutes = parsedParams?.fps_monitor_config?.report_interval_minutes ?: FPSPluginConfig.DEFAULT_INTERVAL_MINUTES
        // Priority is 1 only for the exact string "1"; "2", "high" or a missing value all give 0.
        fpsPriority = if (parsedParams?.fps_monitor_config?.priority == "1") 1 else 0

        // Fields that initConfig did not fill fall back to empty strings, RELEASE and CN. Area
        // falls back to CN here, while initConfig maps unknown values to OS.
        val configParams = Astrolabe.ConfigParams(
            appId?: "",
            appSecret?: "",
            appVersion?: "",
            (compileType?: Astrolabe.CompileType.RELEASE),
            (area?: Astrolabe.AREA.CN),
            symbolId?: "",
            accEnabled,
            useDeviceName
        )

        val config = Astrolabe.Builder(configParams)

        // A plugin builder may return null, and in that case the plugin is not added.
        if (parsedParams?.crash == true) {
            val plugin = AstrolabePluginManager.buildCrashPlugin(
                parsedParams?.anr,
                parsedParams?.crash_config
            )
            plugin?.let {
                config.addPlugin(it)
            }
        }
        if (parsedParams?.gamelog == true) {
            val plugin = AstrolabePluginManager.buildGameLogPlugin()
            plugin?.let {
                config.addPlugin(it)
            }
        }
        if (parsedParams?.block == true) {
            val plugin = AstrolabePluginManager.buildBlockPlugin(parsedParams?.block_arm64_fp_enable, parsedParams?.monitor_type)
            plugin?.let {
                config.addPlugin(it)
            }
        }
        if (parsedParams?.oom == true) {
            val plugin = AstrolabePluginManager.buildOOMPlugin(parsedParams?.oom_loop_interval)
            plugin?.let {
                config.addPlugin(it)
            }
        }
        if (parsedParams?.logback == true) {
            parsedParams?.logback_config?.let {
                val plugin = AstrolabePluginManager.buildLogbackPlugin(it)
                plugin?.let {
                    config.addPlugin(plugin)
                }
            }
        }

        // One flag adds two plugins.
        if (parsedParams?.replay == true) {
            config.addPlugin(ReplayPlugin())
            config.addPlugin(BattleLogPlugin())
        }

        if (parsedParams?.memory == true) {
            config.addPlugin(buildMemoryPlugin())
        }

        if (isFPSMonitorEnabled) {
            config.addPlugin(getOrCreateFPSPlugin())
        }

        // All plugins must be on the builder before this call, and AstrolabePluginManager.start
        // runs after it.
        Astrolabe.init(ctx, config)
        AstrolabePluginManager.start()
        isStart = true
    }

    /**
     * A malformed param is only printed and the call does nothing. Priority becomes a boolean that
     * is true only when it equals 0, so 0 gives true and 1 gives false. A null dataJson is parsed
     * as an empty string into a string-to-string map.
     */
    fun gamelogReport(param: String) {
        var params: GameLogReportParam? = null
        try {
            params = JSONHelper.fromJSON(param, GameLogReportParam::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        params?.let {
            AstrolabePluginManager.gamelogReport(
                it.logType ?: "",
                it.stackTrace ?: "",
                it.title ?: "",
                it.priority == 0,
                JSONHelper.fromJSON(
                    it.dataJson ?: "",
                    object : TypeToken<Map<String, String>>() {}.type
                )
            )
        }
    }

    /**
     * Follows the same parse-then-forward pattern as gamelogReport; the fields pass through
     * unchanged except dataJson, which becomes a string map.
     */
    fun blockReport(param: String) {
        var params: BlockReportParam? = null
        try {
            params = JSONHelper.fromJSON(param, BlockReportParam::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        params?.let {
            AstrolabePluginManager.blockReport(
                it.threadId,
                it.dmpFlag,
                it.threadTag,
                it.duration,
                it.timestamp,
                JSONHelper.fromJSON(
                    it.dataJson ?: "",
                    object : TypeToken<Map<String, String>>() {}.type
                )
            )
        }
    }

    /**
     * Throws on the calling thread with param as the message.
     */
    fun crashInJava(param: String) {
        throw RuntimeException(param)
    }

    /**
     * Blocks the calling thread for ten seconds; param is not read.
     */
    fun makeANR(param: String) {
        Thread.sleep(10000)
    }

    /**
     * A null id is ignored, but an empty string is forwarded, unlike in initConfig; the next three
     * setters behave the same way.
     */
    fun setAid(id: String?) {
        if (id != null) {
            Astrolabe.setAccountId(id)
        }
    }

    fun setUid(id: String?) {
        if (id != null) {
            Astrolabe.setUserId(id)
        }
    }

    fun setUserDeviceId(id: String?) {
        if (id != null) {
            Astrolabe.setUserDeviceId(id)
        }
    }

    /**
     * The server id is stored as the Astrolabe region through the same setter that onGameEnter
     * uses.
     */
    fun setServerId(id: String?) {
        if (id != null) {
            Astrolabe.setRegion(id)
        }
    }

    /**
     * A null value is sent as an empty string; any other value is sent through toString().
     */
    fun setCustomKey(key: String?, value: Any?) {
        AstrolabePluginManager.setCustomData(key, value?.toString() ?: "")
    }

    fun deleteUnsentReports() {
        AstrolabePluginManager.deleteUnsentReports()
    }

    /**
     * Non-numeric text such as "abc" makes toInt throw, and the exception is only printed.
     */
    fun setLrsag(lrsagString: String) {
        try {
            val lrsag = lrsagString.toInt()
            Astrolabe.setLrsag(Astrolabe.FTC_LRSAG.fromValue(lrsag))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setFtcSwitch(ftcSwitchString: String) {
        try {
            val ftcSwitch = ftcSwitchString.toInt()
            Astrolabe.setFtcSwitch(Astrolabe.FTC_SWITCH.fromValue(ftcSwitch))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setCustomData(data: String) {
        Astrolabe.setCustomData(data)
    }

    fun setBoxConfig(json: String) {
        Astrolabe.setBoxConfig(json)
    }

    /**
     * Reports failure to the caller's callback with code -10 and the missing name in the message;
     * nothing happens if no extern context was stored.
     */
    fun dealCallbackFunctionNotFound(index: Int, functionName: String) {
        comboExternContext
            ?.newCallBack(index, functionName)
            ?.callback(-10, "no such method: $functionName found in combo.")
    }

    /**
     * Answers the callback at index with a success result tagged "apm" and an empty payload.
     */
    fun callbackMethod(index: Int, functionName: String) {
        comboExternContext?.newCallBack(index, functionName)?.callbackSuccess("apm", "")
    }

    /**
     * Returns false when Astrolabe has no APM instance, when the crash plugin was not added, or
     * when the plugin's answer is null.
     */
    fun isLastLaunchCrashed(): Boolean {
        return (Astrolabe.getAPM()
            ?.getPlugin(CrashPlugin::class.java)
            ?.isLastLaunchCrashed()) ?: false
    }

    override fun setEnvironment(env: Int) {
    }

    override fun setLanguage(lang: String) {
    }

    /**
     * Must run before initConfig and start, since both read the stored context.
     */
    override fun init(context: Application, comboExternContext: IComboExternContext) {
        this.context = context
        this.comboExternContext = comboExternContext
    }

    override fun onGameInitStart() {
    }

    override fun onGameInitSuccess() {
    }

    override fun onGameReconnection() {
    }

    /**
     * Only the region is used; userId is not forwarded.
     */
    override fun onGameEnter(userId: String, region: String) {
        Astrolabe.setRegion(region)
    }

    override fun onGameExit() {
    }

    /**
     * 获取模块自身配置中的字符串值
     */
    private fun getAPMConfigValue(key:String): String {
        return comboExternContext?.getSelfConfig()?.optString(key) ?: ""
    }

    private fun buildMemoryPlugin():MemoryPlugin {
        val memoryConfig = MemoryConfig.Builder().build()
        return MemoryPlugin(memoryConfig)
    }

    /**
     * combo配置值
     */
    private fun getAPMComboConfigValue(key:String):String {
        // For an unknown name getIdentifier returns 0, and getString(0) then throws
        // Resources.NotFoundException. That exception is caught, so a missing resource yields an
        // empty string.
        return try {
            val ctx = this.context ?: return ""
            val resources: Resources = ctx.resources
            val packageName: String = ctx.packageName
            val identifier: Int = resources.getIdentifier(
                key,
                "string",
                packageName
            )
            resources.getString(identifier)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Each FPS call returns at once unless start enabled FPS monitoring, and errors are logged
     * instead of thrown.
     */
    fun fpsSceneBegin(scene: String, qualityLevel: String) {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().sceneBegin(scene, qualityLevel)
        } catch (e: Exception) {
            Log.e("AstrolabeModule", "fpsSceneBegin error: ${e.message}")
        }
    }

    fun fpsSceneEnd() {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().sceneEnd()
        } catch (e: Exception) {
            Log.e("AstrolabeModule", "fpsSceneEnd error: ${e.message}")
        }
    }

    fun fpsSetCustomData(params: String) {
        if (!isFPSMonitorEnabled) return
        try {
            getOrCreateFPSPlugin().setCustomData(params)
        } catch (e: Exception) {
            Log.e("AstrolabeModule", "fpsSetCustomData error: ${e.message}")
        }
    }

    /**
     * -1 means either that monitoring is disabled or that the read failed.
     */
    fun fpsGetCurrentFps(): Int {
        if (!isFPSMonitorEnabled) return -1
        return try {
            getOrCreateFPSPlugin().getCurrentFps()
        } catch (e: Exception) {
            Log.e("AstrolabeModule", "fpsGetCurrentFps error: ${e.message}")
            -1
        }
    }

    /**
     * Double-checked locking: the first read takes no lock, and the second check inside
     * synchronized stops two threads from each creating a plugin. The config uses the interval and
     * priority that are current at creation time.
     */
    private fun getOrCreateFPSPlugin(): FPSPlugin {
        return fpsPlugin ?: synchronized(this) {
            fpsPlugin ?: FPSPlugin(
                FPSPluginConfig(fpsReportIntervalMinutes, fpsPriority)
            ).also { fpsPlugin = it }
        }
    }
}
