package com.landaren.abclib

import com.landaren.abcsdk.SDKManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        assertTrue(RuntimeEnvironment.getApplication() is ABCApplication)
        val activity = Robolectric.buildActivity(ABCActivity::class.java).setup().get()
        println("sdks=" + SDKManager.Instance.sdks + " activity=" + activity)
    }
}
