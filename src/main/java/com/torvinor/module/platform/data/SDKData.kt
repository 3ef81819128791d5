package com.torvinor.module.platform.data

class SDKData private constructor() {
    /** What the game entered with: the user as role and the region as server. */
    class GameData(var roleId: String = "", var serverId: String = "")

    val gameData = GameData()

    companion object {
        private val instance = SDKData()

        @JvmStatic
        fun getInstance() = instance
    }
}
