/*
 * Tests the installation module through MHYCombo. move_apk copies an asset apk into the files dir
 * and returns its path as JSON. install_apk asks for the unknown-sources permission before opening
 * an installer through a FileProvider content URI, and delete_apk removes only files under the
 * provider's roots. The listener keeps index and code, and each test instance builds its own
 * activity and shadow package manager.
 */
package com.landaren.combo

import android.app.Activity
import android.content.*
import android.provider.Settings
import androidx.core.content.FileProvider
import com.landaren.abclib.ABCActivity
import java.io.File
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InstallationModuleTest {
    private val results = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(ABCActivity::class.java).setup().get()
    private val pm = shadowOf(activity.packageManager)

    @Before
    fun listen() {
        // FileProvider keeps each authority's roots in a static cache; each test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        MHYCombo.invokeListener = MHYCombo.InvokeListener { i, _, _, c, _ -> results += "$i $c" }
    }

    @After
    fun unlisten() {
        MHYCombo.invokeListener = null
    }

    /**
     * move_apk answers JSON; its apk_path is the copied file.
     */
    private fun moveApk() = File(JSONObject(MHYCombo.invokeReturn("installation", "move_apk", null)!!).getString("apk_path"))

    private fun invoke(function: String, file: File, index: Int) =
        MHYCombo.invoke("installation", function, JSONObject().put("apk_path", file.path).toString(), index)

    @Test
    fun moveApkCopiesTheAssetIntoTheFilesDir() {
        val apk = moveApk()
        assertEquals(File(activity.filesDir, "test.apk"), apk)
        assertArrayEquals(activity.assets.open("apk/test.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun installAsksForThePermissionThenOpensTheInstaller() {
        // With install permission refused, the settings screen is opened for a result, and a
        // cancelled result answers -1.
        pm.setCanRequestPackageInstalls(false)
        val apk = moveApk()
        invoke("install_apk", apk, 1)
        val refused = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, refused.intent.action)
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("1 -1"), results)

        // The second call opens the settings screen again; the permission is granted and an
        // installer registered for apk views before RESULT_OK comes back.
        invoke("install_apk", apk, 2)
        val granted = shadowOf(activity).nextStartedActivityForResult
        pm.setCanRequestPackageInstalls(true)
        val installer = ComponentName("installer", "installer.Install")
        pm.addActivityIfNotPresent(installer)
        pm.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive")
            .apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(activity).receiveResult(granted.intent, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The URI uses the provider's authority and its apk root, not the file path.
        assertEquals("content://com.landaren.abclib.mihoyo.sdk.installation.fileprovider/apk/test.apk", install.data.toString())
        // The granted install adds no answer: the list still holds only the earlier -1.
        assertEquals(listOf("1 -1"), results)
    }

    @Test
    fun installAnswersMinus2ForAMissingFileOrOneOutsideTheProvider() {
        pm.setCanRequestPackageInstalls(true)
        // Both the missing file and a real file in the cache dir, outside the provider's roots,
        // answer -2.
        invoke("install_apk", File(activity.filesDir, "none.apk"), 1)
        invoke("install_apk", File(activity.cacheDir, "x.apk").apply { writeText("x") }, 2)
        assertEquals(listOf("1 -2", "2 -2"), results)
    }

    @Test
    fun deleteApkDeletesOnlyInTheProvidersScope() {
        val inside = moveApk()
        val outside = File(activity.cacheDir, "x.apk").apply { writeText("x") }
        invoke("delete_apk", inside, 1)
        invoke("delete_apk", outside, 2)
        assertFalse(inside.exists())
        assertTrue(outside.exists())
        // The refused delete is only logged, under H5LogProxy; neither delete answers the
        // listener, so results hold just the unknown function's -10.
        assertTrue(ShadowLog.getLogsForTag("H5LogProxy").single().msg.contains("not in FileProvider scope"))
        MHYCombo.invoke("installation", "nope", null, 3)
        assertEquals(listOf("3 -10"), results)
    }
}
