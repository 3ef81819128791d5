/*
 * Wraps one shared Gson instance. Both overloads parse through the Type overload, which logs the
 * input and returns null when Gson throws JsonParseException.
 */
package com.landaren.combo.module.apm.tools

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.Type

object JSONHelper {
    private val gson = Gson()

    /** Null for empty or malformed JSON. */
    fun <T> fromJSON(json: String, clazz: Class<T>): T? = fromJSON(json, clazz as Type)

    fun <T> fromJSON(json: String, type: Type): T? {
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            Log.w("JSONHelper", "cannot parse $json: ${e.message}")
            null
        }
    }
}
