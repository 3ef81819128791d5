/*
 * Robolectric tests of the helper statics: memory and battery figures with their refresh interval,
 * network type from transport flags, and internal and external storage sizes. They also cover
 * saving an image into MediaStore and the privacy guard, which reads settings and sensors only
 * once the engine has consented. The helpers keep state in static fields, so tests reset those
 * fields, directly or by reflection through field, before relying on fresh reads. Each test builds
 * and sets up its own ABCActivity to get system services from.
 */
package com.landaren.abclib

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.*
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.net.Uri
import android.os.*
import android.provider.MediaStore.Images.Media
import android.provider.Settings
import com.landaren.abclib.PerformanceHelper.*
import com.landaren.abclib.PrivacySensitiveApiGuard.*
import com.unity3d.player.UnityPlayer
import java.io.*
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val activity = Robolectric.buildActivity(ABCActivity::class.java).setup().get()

    // Reflection on PerformanceHelper's private statics; because they are static, get and set take
    // a null receiver.
    private fun field(name: String) = PerformanceHelper::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun memoryAndBatteryFiguresRefreshAtMostEvery3Seconds() {
        // The helper keeps its managers and refresh times in statics: start from none.
        activityManager = null
        batteryManager = null
        // Null refresh times force the next read of each group to refresh.
        field("lastMemoryInfoUpdateTime").set(null, null)
        field("lastBatteryUpdateTime").set(null, null)
        (field("debugMemoryInfo").get(null) as Debug.MemoryInfo).apply {
            // Debug figures are in kB: 100 kB of PSS reads as 102400 bytes, and RSS is expected at
            // 60 kB, 61440 bytes.
            dalvikPss = 100; dalvikPrivateDirty = 10; dalvikSharedDirty = 20; dalvikSharedClean = 30
        }
        val am = shadowOf(activity.getSystemService(ActivityManager::class.java))
        fun memory(total: Long) = am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total; availMem = 3000; threshold = 500 })
        // Total 8000, available 3000 and threshold 500 are read back in bytes unchanged.
        memory(8000)
        assertEquals(listOf(102400L, 10240L, 61440L, 8000L, 3000L, 500L),
            listOf(GetPSSBytes(), GetUSSBytes(), GetRSSBytes(), GetTotalMemoryBytes(), GetAvailMemoryBytes(), GetThresholdBytes()))
        // Changing the total to 9000 within the interval still returns the cached 8000.
        memory(9000)
        assertEquals(8000L, GetTotalMemoryBytes())
        // Backdating the last refresh by 4 s, past the 3 s interval, makes the next read fetch
        // 9000.
        field("lastMemoryInfoUpdateTime").set(null, Date(System.currentTimeMillis() - 4000))
        assertEquals(9000L, GetTotalMemoryBytes())

        // Temperature and voltage come from the sticky battery broadcast: 365 tenths of a degree
        // reads as 36, and 4350 mV as 4, both truncated.
        fun battery(tenths: Int) = activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths).putExtra(BatteryManager.EXTRA_VOLTAGE, 4350))
        battery(365)
        // Capacity and the two current readings come from BatteryManager properties and pass
        // through unchanged.
        shadowOf(activity.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1200)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, 1100)
        }
        assertEquals(listOf(36, 4, 80, 1200, 1100),
            listOf(GetBatteryTemperature(), GetBatteryVoltage(), GetBatteryCapacity(), GetBatteryPowerNow(), GetBatteryPowerAverage()))
        // Battery reads cache the same way: 400 is ignored until the refresh time is backdated,
        // then reads as 40.
        battery(400)
        assertEquals(36, GetBatteryTemperature())
        field("lastBatteryUpdateTime").set(null, Date(System.currentTimeMillis() - 4000))
        assertEquals(40, GetBatteryTemperature())
        assertEquals(Runtime.getRuntime().availableProcessors(), GetCpuCount())
    }

    @Test
    fun networkTypeAndStorageFigures() {
        // Reset so the helper does not reuse a manager cached by an earlier test.
        connectivityManager = null
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // With both wifi and cellular the type is 1, so wifi wins. Cellular alone gives 2,
        // ethernet 3, and bluetooth 0.
        for ((transports, type) in listOf(listOf(TRANSPORT_CELLULAR, TRANSPORT_WIFI) to 1, listOf(TRANSPORT_CELLULAR) to 2,
            listOf(TRANSPORT_ETHERNET) to 3, listOf(TRANSPORT_BLUETOOTH) to 0)) {
            val caps = ShadowNetworkCapabilities.newInstance().also { c -> transports.forEach { shadowOf(c).addTransportType(it) } }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            assertEquals(type, GetNetworkType())
        }
        // registerStats takes total, free and available blocks; the helpers report total and
        // available, multiplied by the block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 50, 40)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val b = ShadowStatFs.BLOCK_SIZE.toLong()
        assertEquals(listOf(100 * b, 10 * b, 200 * b, 40 * b),
            listOf(getTotalInternalStorage(), getAvailableInternalStorage(), getTotalExternalStorage(), getAvailableExternalStorage()))
        // With external storage unmounted, both external figures are -1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        assertEquals(-1L to -1L, getTotalExternalStorage() to getAvailableExternalStorage())
    }

    @Test
    fun saveImageToGalleryCopiesTheImageIntoMediaStorePictures() {
        // The file holds PNG data but ends in .JPG, and the row below expects image/jpeg, so the
        // type follows the name, not the content.
        val image = File(activity.cacheDir, "shot.JPG")
        image.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(PhotoAlbumHelper.SaveImageToGallery(image.path, null))
        val columns = arrayOf(Media._ID, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.RELATIVE_PATH, Media.IS_PENDING)
        val row = activity.contentResolver.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            columns.indices.map(it::getString)
        }
        // The row without its id must hold the file name, the jpeg type, the Pictures path, and
        // IS_PENDING 0, meaning the insert was completed.
        assertEquals(listOf("shot.JPG", "image/jpeg", Environment.DIRECTORY_PICTURES, "0"), row.drop(1))
        // The stored content must decode as the 2×2 image, showing the bytes were copied.
        val stored = activity.contentResolver.openInputStream(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, row[0]))!!
        val bitmap = stored.use { BitmapFactory.decodeStream(it) }
        assertEquals(2 to 2, bitmap.width to bitmap.height)
        // An empty path and a file that does not exist both give false.
        assertFalse(PhotoAlbumHelper.SaveImageToGallery("", null))
        assertFalse(PhotoAlbumHelper.SaveImageToGallery(File(activity.cacheDir, "none.png").path, null))
    }

    @Test
    fun privacyGuardReadsOnlyWithTheEnginesConsent() {
        val r = activity.contentResolver
        // Values written through Robolectric's settings so each guarded read has something to
        // return.
        Settings.Secure.putString(r, "android_id", "aid")
        Settings.Global.putString(r, "device_name", "dev")
        Settings.System.putString(r, "bluetooth_name", "bt")
        Settings.System.putInt(r, "screen_brightness", 99)
        Settings.Global.putInt(r, "adb_enabled", 1)
        val sm = activity.getSystemService(SensorManager::class.java)!!
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {}
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        fun reads() = listOf(getSecureString(r, "android_id"), getGlobalString(r, "device_name"), getSystemString(r, "bluetooth_name"),
            getSystemInt(r, "screen_brightness", -1), getGlobalInt(r, "adb_enabled", -1),
            getDefaultSensor(sm, Sensor.TYPE_ACCELEROMETER), getSensorList(sm, Sensor.TYPE_ACCELEROMETER), registerListener(sm, listener, sensor, 0))
        // The finally block restores the no-consent state, so later tests do not inherit consent.
        try {
            UnityPlayer.setPrivacyConsentAccepted(false)
            // Without consent, strings read as null, adb_enabled as its default -1, the sensor as
            // null, the list as empty, and registration fails. screen_brightness still reads 99,
            // so that read is not gated.
            assertEquals(listOf(null, null, null, 99, -1, null, emptyList<Sensor>(), false), reads())
            UnityPlayer.setPrivacyConsentAccepted(true)
            // With consent, every value written above comes back.
            assertEquals(listOf("aid", "dev", "bt", 99, 1, sensor, listOf(sensor), true), reads())
        } finally {
            UnityPlayer.setPrivacyConsentAccepted(false)
        }
    }
}
