/*
 * Declares the APM module contract on top of IComboExternInterface and groups the fixed string
 * names used for module operations and configuration keys.
 */
package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternInterface

interface IAPMModule : IComboExternInterface {
    /**
     * The values, not the Kotlin names, are the strings callers must send; for example,
     * SET_CUSTOM_KEY_VALUE is "crash_add_custom_key_value" and DELETE_UNSENT_DUMP is
     * "crash_delete_unsent_dump".
     */
    object APMInvokeName {
        const val CRASH_IN_JAVA = "crash_in_java"
        const val MAKE_ANR = "make_anr"
        const val SET_AID = "set_aid"
        const val SET_UID = "set_uid"
        const val SET_USER_DEVICE_ID = "set_user_device_id"
        const val SET_SERVER_ID = "set_server_id"
        const val SET_CUSTOM_KEY_VALUE = "crash_add_custom_key_value"
        const val START = "start"
        const val DELETE_UNSENT_DUMP = "crash_delete_unsent_dump"
        const val CALLBACK = "callback"
        const val SET_LRSAG = "set_lrsag"
        const val SET_FTC_SWITCH = "set_ftc_switch"
        const val SET_CUSTOM_DATA = "set_custom_data"
        const val SET_BOX_CONFIG = "set_box_config"
        const val GAMELOG_REPORT = "gamelog_report"
        const val IS_LAST_LAUNCH_CRASHED = "is_last_launch_crashed"
        const val BLOCK_REPORT = "block_report"
        const val CONFIG = "config"
        const val FPS_SCENE_BEGIN = "fps_scene_begin"
        const val FPS_SCENE_END = "fps_scene_end"
        const val FPS_GET_CURRENT_FPS = "fps_get_current_fps"
        const val SET_FPS_CUSTOM_DATA = "set_fps_custom_data"
    }

    /**
     * Six keys that match, by name, the six arguments of AstrolabeModule.initConfig; AID is "a_id"
     * while UID is "user_id".
     */
    object APMConfigParamsName {
        const val SYMBOL_ID = "symbol_id"
        const val GAME_VERSION = "game_version"
        const val AID = "a_id"
        const val UID = "user_id"
        const val USER_DEVICE_ID = "user_device_id"
        const val USE_DEVICE_NAME = "use_device_name"
    }
}
