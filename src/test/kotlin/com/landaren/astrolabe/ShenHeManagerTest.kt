/*
 * Checks ShenHeManager's batching of non-urgent reports. A business id registered with reportSize
 * 3 and a one-minute interval holds two reports, with none uploaded after 300 ms, then sends the
 * third together with them as one JSON array in report order.
 */
package com.landaren.astrolabe

import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.shenhe.ShenHeManager
import com.landaren.stubs.ApmStubServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ShenHeManagerTest {
    @Test
    fun `low-priority events wait until reportSize are queued, then go as one array`() {
        ApmStubServer.start()
        // A random id keeps this batch apart from anything else the server holds.
        val id = "test-" + UUID.randomUUID()
        ShenHeManager.instance.add(RuntimeEnvironment.getApplication(), id,
            PluginEvent.uploadConfig().setReportSize(3).setTimeInterval(60_000).build())
        repeat(2) { ShenHeManager.instance.report(id, """{"id":"$id","n":$it}""", false) }
        Thread.sleep(300)
        assertEquals(0, ApmStubServer.uploads().count { id in it.body })
        ShenHeManager.instance.report(id, """{"id":"$id","n":2}""", false)
        val upload = ApmStubServer.awaitUpload(id)!!
        assertEquals(listOf(0, 1, 2), JSONArray(upload.body).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("n") } })
    }
}
