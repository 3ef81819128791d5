/*
 * Collects game log reports and hands them to ShenHeManager. init registers either one business id
 * or one per area, CN and OS, depending on area sensitivity. report drops repeats by stack trace,
 * using a window from remote config, then snapshots and size-checks the custom data and builds a
 * GameLogEvent. It then sends the serialized event to one of the business ids that init registers.
 */
package com.landaren.astrolabe.gamelog_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.IServiceInfo
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.shenhe.ShenHeManager

/** 游戏日志采集插件
 */
class GameLogPlugin(private val config: GameLogConfig) : BasePlugin<ACCBaseConfig>() {
    companion object {
        private const val TAG = "GameLogPlugin"
        const val BUSINESS_ID = "gamelog"

        /** 自定义数据最长长度 */
        private const val CUSTOM_LENGTH_LIMIT = 6 * 1024L

        /** 去重时间配置 Key */
        private const val CONFIG_KEY_DEDUP_MINUTES = "apm_gamelog_dedup_minutes"

    }




    override val ID: Int
        get() = 1001

    override val NAME: String
        get() = "GameLogPlugin"

    override val VERSION: String
        get() = "2.55.6"

    /**
     * Checked with the stack trace and the window from getDedupMinutes before any other work in
     * report.
     */
    private val dedupCache = GameLogDedupCache()

    // 配置缓存
    @Volatile
    private var cachedDedupValue: String? = null

    /**
     * Parsed minutes for cachedDedupValue; 0 when the value is absent or not an integer.
     */
    @Volatile
    private var cachedDedupMinutes: Int = 0

    override fun start() {}

    override fun stop() {}

    /**
     * 插件初始化
     */
    override fun init() {
        // 根据区域敏感申报逻辑，增加和游戏国内和海外的业务 id
        if (Params.App.isAreaSensitive) {
            // 游戏国内
            ShenHeManager.instance.add(
                context!!, BUSINESS_ID + Astrolabe.AREA.CN.value,
                config.gameLogConfigChange().apply {
                    // Each area gets its own builder from gameLogConfigChange, with its area, the
                    // size-limit flag and a report URL made of that area's environment base plus
                    // apm/dataUpload.
                    setArea(Astrolabe.AREA.CN.value)
                    setShenheReportSizeLimit(Params.App.isShenheReportSizeLimit)
                    setReportUrl(IServiceInfo.switchEnv(Astrolabe.AREA.CN.value) + "apm/dataUpload")
                }.build()
            )
            //游戏海外
            ShenHeManager.instance.add(context!!, BUSINESS_ID + Astrolabe.AREA.OS.value,
                config.gameLogConfigChange().apply {
                    setArea(Astrolabe.AREA.OS.value)
                    setShenheReportSizeLimit(Params.App.isShenheReportSizeLimit)
                    setReportUrl(IServiceInfo.switchEnv(Astrolabe.AREA.OS.value) + "apm/dataUpload")
                }.build())
        } else {
            // 非区域申报时兼容原来的逻辑，继续使用一个 bid
            ShenHeManager.instance.add(
                context!!,
                BUSINESS_ID,
                config.gameLogConfigChange().apply {
                    // Single-id mode uses whatever internalArea holds when init runs.
                    setArea(Astrolabe.internalArea.value)
                    setShenheReportSizeLimit(Params.App.isShenheReportSizeLimit)
                    setReportUrl(
                        IServiceInfo.switchEnv(Astrolabe.internalArea.value) + "apm/dataUpload"
                    )
                }.build()
            )
        }
    }

    /**
     * 自定义数据的长度进行校验.
     */
    private fun customCheck(customData: Map<String, String>?): Boolean {
        if (customData.isNullOrEmpty()) return true
        // Estimates the JSON object length: 2 for the braces, 1 per comma between entries, and per
        // entry the key and value lengths plus 5 for quotes and colon. For example, key a with
        // value bc gives 2+1+2+5=10. Escaping is not counted.
        var length = 2 // {}
        try {
            var isFirst = true
            for ((key, value) in customData.entries) {
                if (isFirst) {
                    isFirst = false
                } else {
                    length += 1 // ,
                }
                length += key.length
                length += value.length
                length += 5 // "":"",
            }
        } catch (e: Throwable) {
            // 自定义数据长度估算异常，保守降级丢弃自定义数据，但不丢弃核心事件上报
            log.w(
                TAG,
                "CustomData string length estimation failed, " +
                        "dropping custom data but keeping core event",
                e
            )
            return false
        }

        // The limit is 6144 characters; false drops only the custom data, never the event.
        if (length > CUSTOM_LENGTH_LIMIT) {
            log.w(
                TAG,
                "CustomData exceeded the length limit, " +
                        "dropping custom data but keeping core event. current length: $length chars, limit: $CUSTOM_LENGTH_LIMIT chars"
            )
            return false
        }
        return true
    }


    /**
     * @param logType 日志类型
     * @param stackTrace 堆栈信息
     * @param title 日志标题
     * @param isHighPriority 是否上报数据优先级
     * @param customData 自定义数据
     */
    fun report(
        logType: String, stackTrace: String, title: String,
        isHighPriority: Boolean, customData: Map<String, String>?
    ) {
        // Deduplication runs first, so a skipped repeat does no copying, checking or
        // serialization.
        if (dedupCache.shouldSkip(stackTrace, getDedupMinutes())) {
            return
        }
        val safeCustomData = customData?.let { source ->
            try {
                // Copying gives a snapshot that the caller cannot change during the size check and
                // the event build. If copying throws, the custom data is dropped.
                HashMap(source)
            } catch (e: Throwable) {
                log.w(TAG, "CustomData snapshot failed, dropping custom data but keeping core event", e)
                null
            }
        }

        // A null map stays null, an empty map passes through as empty, and an oversized map
        // becomes null.
        val validCustomData = if (customCheck(safeCustomData)) safeCustomData else null

        val gameLogEvent =
            GameLogEvent(this, logType, stackTrace, title, config.engineType.name, validCustomData)

        // When getEvent returns null, an error is logged and nothing is sent.
        val event = gameLogEvent.getEvent()?.toString()
        if (event != null) {
            // 根据区域敏感申报逻辑进行上报
            if (Params.App.isAreaSensitive) {
                // With area sensitivity on, any area other than CN is sent to the OS id.
                if (Astrolabe.internalArea == Astrolabe.AREA.CN) {
                    // 国内
                    ShenHeManager.instance.report(
                        BUSINESS_ID + Astrolabe.AREA.CN.value,
                        event,
                        isHighPriority
                    )
                } else {
                    // 海外
                    ShenHeManager.instance.report(
                        BUSINESS_ID + Astrolabe.AREA.OS.value,
                        event,
                        isHighPriority
                    )
                }
            } else {
                ShenHeManager.instance.report(BUSINESS_ID, event, isHighPriority)
            }
        } else {
            log.e(TAG, "report failed, getEvent is Null")
        }
    }

    /**
     * Ignores data and stores a fresh default ACCBaseConfig.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig? {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun destroy() {

    }

    /**
     * 获取去重配置（带缓存，config 值变化时自动刷新）
     */
    private fun getDedupMinutes(): Int {
        // The config is read on every call. The unlocked comparison is a fast path, and the check
        // is repeated under the lock so that two threads seeing the same change parse it once.
        val value = Astrolabe.getBoxConfigByKey(CONFIG_KEY_DEDUP_MINUTES)
        if (value != cachedDedupValue) {
            synchronized(this) {
                if (cachedDedupValue != value) {
                    // Whitespace is trimmed, so " 5 " gives 5, while null, blank or non-numeric
                    // values such as "abc" give 0.
                    cachedDedupMinutes = value?.trim()?.toIntOrNull() ?: 0
                    // The value is written after the minutes, so a thread that skips the lock
                    // because it sees the new value also sees its parsed minutes.
                    cachedDedupValue = value
                }
            }
        }
        return cachedDedupMinutes
    }
}
