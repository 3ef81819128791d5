/*
 * Routes string-named calls from an external bridge to AstrolabeModule. The invoke method handles
 * calls that return nothing: most pass the raw params string straight through, while a few read
 * fields from a JSON object parsed once up front. The invokeReturn method handles calls that
 * return a value and turns each result into a string.
 */
package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternDispatcher
import org.json.JSONObject

object ApmComboDispatcher: IComboExternDispatcher {
    override fun invoke(functionName: String, params: String?, index: Int) {
        // A null params value becomes an empty string, so the handlers below never receive null.
        val realParams = params ?: ""
        // Empty or malformed params fall back to an empty object instead of throwing. For example,
        // null params give "", JSONObject("") fails, and "config" then receives empty strings and
        // false.
        val paramsObj = try {
            JSONObject(realParams)
        } catch (e: Exception) {
            JSONObject()
        }
        when (functionName) {
            "start" -> {
                AstrolabeModule.start(realParams)
            }
            "gamelog_report" -> {
                AstrolabeModule.gamelogReport(realParams)
            }
            "set_user_device_id" -> {
                AstrolabeModule.setUserDeviceId(realParams)
            }
            "callback" -> {
                // The handler receives the literal name "callback" together with the caller's
                // index.
                AstrolabeModule.callbackMethod(index, functionName)
            }
            "crash_in_java" -> {
                AstrolabeModule.crashInJava(realParams)
            }
            "make_anr" -> {
                AstrolabeModule.makeANR(realParams)
            }
            "set_custom_data" -> {
                AstrolabeModule.setCustomData(realParams)
            }
            "set_aid" -> {
                AstrolabeModule.setAid(realParams)
            }
            "set_uid" -> {
                AstrolabeModule.setUid(realParams)
            }

            "config" -> {
                val gameVersion = paramsObj.optString("game_version")
                val symbolId = paramsObj.optString("symbol_id")
                val aId = paramsObj.optString("a_id")
                val uid = paramsObj.optString("user_id")
                val deviceId = paramsObj.optString("user_device_id")
                // A missing or non-boolean "use_device_name" reads as false.
                val useDeviceName = paramsObj.optBoolean("use_device_name")
                AstrolabeModule.initConfig(gameVersion, symbolId, aId, uid, deviceId, useDeviceName)
            }
            "set_ftc_switch" -> {
                AstrolabeModule.setFtcSwitch(realParams)
            }
            "block_report" -> {
                AstrolabeModule.blockReport(realParams)
            }
            "set_server_id" -> {
                AstrolabeModule.setServerId(realParams)
            }
            "set_lrsag" -> {
                AstrolabeModule.setLrsag(realParams)
            }
            "set_fps_custom_data" -> {
                AstrolabeModule.fpsSetCustomData(realParams)
            }
            "fps_scene_begin" -> {
                // A missing "scene" or "quality_level" is passed on as an empty string.
                val scene = paramsObj.optString("scene", "")
                val qualityLevel = paramsObj.optString("quality_level", "")
                AstrolabeModule.fpsSceneBegin(scene, qualityLevel)
            }
            "fps_scene_end" -> {
                AstrolabeModule.fpsSceneEnd()
            }
            "set_box_config" -> {
                AstrolabeModule.setBoxConfig(realParams)
            }
            "crash_delete_unsent_dump" -> {
                AstrolabeModule.deleteUnsentReports()
            }
            "crash_add_custom_key_value" -> {
                val key = paramsObj.optString("key")
                // opt keeps the JSON value's own type (number, boolean, string or nested object),
                // and a missing "value" gives null.
                val value = paramsObj.opt("value")
                AstrolabeModule.setCustomKey(key, value)
            }
            else -> {
                // An unknown function name is reported back only when the index is zero or more. A
                // negative index means the name is dropped silently.
                if (index >= 0) {
                    AstrolabeModule.dealCallbackFunctionNotFound(index, functionName)
                }
            }
        }
    }


    /**
     * The params argument is not read by any branch here.
     */
    override fun invokeReturn(functionName: String, params: String?): String? {
        return when (functionName) {
            "is_last_launch_crashed" -> {
                // The Boolean result becomes the text "true" or "false".
                AstrolabeModule.isLastLaunchCrashed().toString()
            }
            "fps_get_current_fps" -> {
                // For any other name, the caller gets a JSON error string with ret "-10" that
                // names this dispatcher's class.
                AstrolabeModule.fpsGetCurrentFps().toString()
            }
            else -> {
                "{\"ret\":\"-10\",\"msg\":\"no such method: ${functionName} found in ${this::class.java.name}\"}"
            }
        }
    }


}
