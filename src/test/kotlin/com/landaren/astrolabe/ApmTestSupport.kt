package com.landaren.astrolabe

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.stubs.ApmStubServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Inits Astrolabe with [plugins] as the program does, and reads back what the stand-in server got. */
object ApmTestSupport {
    fun init(vararg plugins: IPlugin, area: Astrolabe.AREA = Astrolabe.AREA.CN) {
        ApmStubServer.start()
        val params = Astrolabe.ConfigParams("test-app", "test-key", "1.0", Astrolabe.CompileType.DEBUG, area, "sym")
        val builder = Astrolabe.Builder(params)
        plugins.forEach { builder.addPlugin(it) }
        Astrolabe.init(RuntimeEnvironment.getApplication(), builder)
    }

    /** The uploadContent of every event the server got, in order, with the path it came to as "Path". */
    fun events(): List<JSONObject> = ApmStubServer.uploads().flatMap { upload ->
        val array = JSONArray(upload.body)
        (0 until array.length()).map { array.getJSONObject(it).getJSONObject("uploadContent").put("Path", upload.path) }
    }

    fun <T : Any> await(timeoutMillis: Long = 10_000, get: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "nothing came in time; uploads: ${ApmStubServer.uploads().map { it.body }}" }
            Thread.sleep(50)
        }
    }
}
