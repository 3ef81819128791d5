/*
 * Bridges a game engine to the Astrolabe monitoring library. At application start it reads app
 * settings from manifest metadata, builds an Astrolabe config, registers the crash and game-log
 * plugins and initialises Astrolabe. Afterwards the game sends named events with one string
 * argument. onReceiveGameEvent passes each event to the common, crash, game-log and block handlers
 * in turn until one claims the name. The plugin objects are created when the class is constructed,
 * so they already exist when onApplicationCreate registers them and when later events call into
 * them.
 */
package com.landaren.abcsdk.apmlib

import android.app.Application
import android.content.pm.PackageManager
import com.landaren.abcsdk.ISDK
import com.landaren.abcsdk.SDKManager.LogError
import com.landaren.abcsdk.SDKManager.LogInfo
import com.landaren.astrolabe.block_plugin.BlockConfig
import com.landaren.astrolabe.block_plugin.BlockPlugin
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashConfig
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.CrashType
import com.landaren.astrolabe.gamelog_plugin.EngineType
import com.landaren.astrolabe.gamelog_plugin.GameLogConfig
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.astrolabe.memory_plugin.MemoryConfig
import com.landaren.astrolabe.memory_plugin.MemoryPlugin
import com.landaren.astrolabe.oom_plugin.OOMConfig
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import org.json.JSONObject

class APMSDK : ISDK("APMSDK") {

    /**
     * Event names the game passes to onReceiveGameEvent. Each matches exactly one handler branch
     * by exact, case-sensitive string equality.
     */
    companion object {
        val Event_CommonSetUserId = "APM_Common_SetUserId"
        val Event_CommonSetAccountId = "APM_Common_SetAccountId"
        val Event_CommonSetUserDeviceId = "APM_Common_SetUserDeviceId"
        val Event_CommonSetRegion = "APM_Common_SetRegion"
        val Event_CommonSetChannel = "APM_Common_SetChannel"

        /**
         * Its argument is a "key:value" string, split in handleCrashPluginEvent.
         */
        val Event_CrashPluginSetCustomData = "APM_Crash_AddCrashCustomData"
        val Event_CrashPluginDeleteUnsentReports = "APM_Crash_DeleteUnsentReports"

        /**
         * Its argument is a JSON object string, parsed in handleGameLogPluginEvent.
         */
        val Event_GameLogPluginReport = "APM_GameLog_Report"

        val Event_BlockPluginCollectNativeThreadStacks = "APM_Block_CollectNativeThreadStacks"
    }

    /**
     * Property initialisers run in declaration order during construction. Each build function
     * therefore runs once per APMSDK instance, and the same plugin object is used both for
     * registration and for event handling.
     */
    val crashPlugin: CrashPlugin = buildCrashPlugin()

    val gameLogPlugin: GameLogPlugin = buildGameLogPlugin()

    val memoryPlugin: MemoryPlugin = buildMemoryPlugin()

    val oomPlugin: OOMPlugin = buildOOMPlugin()

    val blockPlugin: BlockPlugin = buildBlockPlugin()

    /**
     * Reads eight string entries from the application's manifest metadata. If any entry is
     * missing, its !! throws and the catch turns that into a printed stack trace, so Astrolabe is
     * not initialised.
     */
    override fun onApplicationCreate(app: Application) {
        super.onApplicationCreate(app)
        try {
            LogInfo("APMSDK", "apm sdk onApplicationCreate")
            // GET_META_DATA is needed for metaData to be filled in. Without it the bundle would be
            // null, and the method would log an error and return early.
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            if (info.metaData == null) {
                LogError("APMSDK", "cannot get metadata !!")
                return
            }
            val bundle = info.metaData
            val apmAppId = bundle.getString("APMAppId")!!
            LogInfo("APMSDK", "APMAppId : $apmAppId")
            val apmAppKey = bundle.getString("APMAppKey")!!
            // The key is masked in the log instead of being printed.
            LogInfo("APMSDK", "apmAppKey : ***")
            val packageName = bundle.getString("PackageName")!!
            LogInfo("APMSDK", "packageName : $packageName")
            val channel = bundle.getString("Channel")!!
            LogInfo("APMSDK", "channel : $channel")
            val appVersion = bundle.getString("AppVersion")!!
            LogInfo("APMSDK", "appVersion : $appVersion")
            val area = bundle.getString("Area")!!
            LogInfo("APMSDK", "area : $area")
            val symbolId = bundle.getString("SymbolId")!!
            LogInfo("APMSDK", "symbolId : $symbolId")
            val buildConfiguration = bundle.getString("BuildConfiguration")!!
            LogInfo("APMSDK", "buildConfiguration : $buildConfiguration")

            // Exact, case-sensitive match: "debug" gives DEBUG, while "Debug" or "release" gives
            // RELEASE.
            val type: Astrolabe.CompileType = if (buildConfiguration == "debug") Astrolabe.CompileType.DEBUG else Astrolabe.CompileType.RELEASE
            // Only the exact value "cn" gives CN; any other value, such as "CN" or "us", gives OS.
            val areaType: Astrolabe.AREA = if (area == "cn") Astrolabe.AREA.CN else Astrolabe.AREA.OS

            // ConfigParams takes its values by position, so the order is id, key, version, build
            // type, area and symbol id.
            val params = Astrolabe.ConfigParams(
                apmAppId,
                apmAppKey,
                appVersion,
                type,
                areaType,
                symbolId)

            val astrolabeBuilder = Astrolabe.Builder(params)

            // Plugins are added to the builder before Astrolabe.init receives it.
            astrolabeBuilder.addPlugin(crashPlugin)

            astrolabeBuilder.addPlugin(gameLogPlugin)

            Astrolabe.init(app, astrolabeBuilder)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each handler returns true when it recognises the name, and the first true ends the chain.
     * Handlers are tried in the order common, crash, game log, block. A name that no handler
     * claims is logged as invalid.
     */
    override fun onReceiveGameEvent(name: String, arg: String) {
        super.onReceiveGameEvent(name, arg)

        var resolved = handleCommonEvent(name, arg)
        if (resolved) {
            return
        }

        resolved = handleCrashPluginEvent(name, arg)
        if (resolved) {
            return
        }

        resolved = handleGameLogPluginEvent(name, arg)
        if (resolved) {
            return
        }

        resolved = handleBlockPluginEvent(name, arg)
        if (resolved) {
            return
        }

        // 不支持事件
        LogError("APMSDK", "invalid event $name")
    }

    /**
     * return true to finish handle event flow
     */
    private fun handleCommonEvent(name: String, arg: String): Boolean {
        // Each recognised name forwards arg unchanged to the matching Astrolabe setter. No
        // validation is done here, so any string, including an empty one, is passed through as is.
        if (name == Event_CommonSetUserId) {
            Astrolabe.setUserId(arg)
            return true
        } else if (name == Event_CommonSetUserDeviceId) {
            Astrolabe.setUserDeviceId(arg)
            return true
        } else if (name == Event_CommonSetRegion) {
            Astrolabe.setRegion(arg)
            return true
        } else if (name == Event_CommonSetChannel) {
            Astrolabe.setChannel(arg)
            return true
        } else if (name == Event_CommonSetAccountId) {
            Astrolabe.setAccountId(arg)
            return true
        }
        return false
    }

    /**
     * Builds the crash config with a callback whose two methods have empty bodies, then wraps that
     * config in a CrashPlugin.
     */
    private fun buildCrashPlugin(): CrashPlugin {
        val crashConfigBuilder = CrashConfig.Builder()
        crashConfigBuilder.setCrashCallBack(object: CrashCallback {
            override fun onSyncCrash(
                    type: Enum<CrashType>,
                    path: String,
                    emergency: String
            ) {
            }

            override fun onAsyncCrash(type: Enum<CrashType>, params: Map<String, String>) {
            }
        })
        val crashConfig = crashConfigBuilder.build()
        return CrashPlugin(crashConfig)
    }

    private fun handleCrashPluginEvent(name: String, arg: String): Boolean {
        if (name == Event_CrashPluginSetCustomData) {
            // Splitting on ":" gives these results: "level:5" sets key "level" to "5", "level"
            // alone sets it to "", and "a:b:c" uses only "a" and "b", dropping everything after
            // the second colon.
            val crashCustomDataList = arg.split(":")
            if (crashCustomDataList.size == 1) {
                crashPlugin.setCustomData(crashCustomDataList[0], "")
            } else {
                crashPlugin.setCustomData(crashCustomDataList[0], crashCustomDataList[1])
            }
            return true
        } else if (name == Event_CrashPluginDeleteUnsentReports) {
            crashPlugin.deleteUnsentReports()
            return true
        }
        return false
    }

    /**
     * The game-log config is fixed to the Unity engine type.
     */
    private fun buildGameLogPlugin(): GameLogPlugin {
        val configBuilder = GameLogConfig.Builder()
        configBuilder.setEngineType(EngineType.Unity)
        val config = configBuilder.build()
        return GameLogPlugin(config)
    }

    /**
     * Expects a JSON object with logType, stackTrace, title, isHighPriority and customData.
     * Invalid JSON, a missing key or a wrong type throws; the catch logs the error and nothing is
     * reported. The event still counts as handled, so no "invalid event" log follows.
     */
    private fun handleGameLogPluginEvent(name: String, arg: String): Boolean {
        if (name == Event_GameLogPluginReport) {
            try {
                val dataDic = JSONObject(arg)

                // logType 日志类型
                val logType = dataDic.getString("logType")
                // stackTrace  记录日志对应的堆栈信息
                val stackTrace = dataDic.getString("stackTrace")
                // title 日志的具体内容
                val title = dataDic.getString("title")
                // isHighPriority  优先上报开关
                val isHighPriority = dataDic.getBoolean("isHighPriority")
                // customData  用户定义的自定义信息
                val customDataDic = dataDic.getJSONObject("customData")
                var customData : HashMap<String, String> = hashMapOf()
                val keys = customDataDic.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // getString coerces non-string values, so customData {"lvl":3} is reported as
                    // the map lvl="3".
                    val value : String = customDataDic.getString(key)
                    customData[key] = value
                }

                gameLogPlugin.report(logType, stackTrace, title, isHighPriority, customData)

            } catch (e: Exception) {
                // The log includes the raw argument, so the failing payload can be seen.
                LogError("APMSDK", "cannot parse $arg to json, when report game log")
            }
            return true
        }
        return false
    }

    /**
     * The memory, OOM and block plugins use default builder settings; nothing is set on their
     * builders.
     */
    private fun buildMemoryPlugin(): MemoryPlugin {
        val configBuilder = MemoryConfig.Builder()
        return MemoryPlugin(configBuilder.build())
    }

    private fun buildOOMPlugin(): OOMPlugin {
        val configBuilder = OOMConfig.Builder()
        return OOMPlugin(configBuilder.build())
    }

    private fun buildBlockPlugin(): BlockPlugin {
        val configBuilder = BlockConfig.Builder()
        return BlockPlugin(configBuilder.build())
    }


    private fun handleBlockPluginEvent(name: String, arg: String): Boolean {
        if (name == Event_BlockPluginCollectNativeThreadStacks) {
            throw NotImplementedError("An operation is not implemented: not support now")
        }
        return false
    }
}
