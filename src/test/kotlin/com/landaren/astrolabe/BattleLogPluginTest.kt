/*
 * Checks that a BattleLogPlugin handed to ApmTestSupport.init is the very instance the APM returns
 * for its class and holds the Robolectric application as its context. It also checks that the
 * plugin answers 1010, "BattleLogPlugin" and "2.55.6" for ID, NAME and VERSION, and that start,
 * stop and destroy then run in that order without throwing.
 */
package com.landaren.astrolabe

import com.landaren.astrolabe.battlelog_plugin.BattleLogPlugin
import com.landaren.astrolabe.core.Astrolabe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BattleLogPluginTest {
    @Test
    fun `the battle log plugin registers and answers its id, name and version`() {
        val plugin = BattleLogPlugin()
        ApmTestSupport.init(plugin)
        val registered = Astrolabe.getAPM()!!.getPlugin(BattleLogPlugin::class.java)
        assertSame(plugin, registered)
        assertSame(RuntimeEnvironment.getApplication(), plugin.context)
        assertEquals(listOf<Any>(1010, "BattleLogPlugin", "2.55.6"), listOf(plugin.ID, plugin.NAME, plugin.VERSION))
        plugin.start()
        plugin.stop()
        plugin.destroy()
    }
}
