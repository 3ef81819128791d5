package com.landaren.astrolabe.gamelog_plugin

import com.landaren.astrolabe.shenhe.ShenHeConfig
import java.util.concurrent.TimeUnit

/** Engine that the game's logs come from. */
enum class EngineType {
    Unity, Unreal, Cocos, Native
}

class GameLogConfig private constructor(val engineType: EngineType) {

    /** Upload settings of game logs; the plugin adds area and URL. */
    fun gameLogConfigChange(): ShenHeConfig.Builder = ShenHeConfig.Builder()
        .setDbMaxCount(1000)
        .setReportSize(10)
        .setMemoryCacheSize(30)
        .setTimeInterval(10_000L)
        .setExpiredTime(Pair(7L, TimeUnit.DAYS))

    class Builder {
        private var engineType = EngineType.Unity

        fun setEngineType(engineType: EngineType) = apply { this.engineType = engineType }

        fun build() = GameLogConfig(engineType)
    }
}
