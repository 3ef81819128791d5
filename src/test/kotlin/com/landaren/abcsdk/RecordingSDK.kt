/*
 * Test SDK that appends one short string per ISDK callback to a companion list shared by every
 * instance, so tests can compare the exact order and arguments of forwarded calls. Results record
 * the request and result codes, permissions only the request code, trim its level and focus its
 * flag. The list is never cleared here; tests clear it themselves.
 */
package com.landaren.abcsdk

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/** Test-only SDK: records each callback it hears. */
class RecordingSDK : ISDK("RecordingSDK") {
    override fun onActivityCreate(a: Activity, b: Bundle?) { calls += "create" }
    override fun onActivityStart(a: Activity) { calls += "start" }
    override fun onActivityResume(a: Activity) { calls += "resume" }
    override fun onActivityPause(a: Activity) { calls += "pause" }
    override fun onActivityStop(a: Activity) { calls += "stop" }
    override fun onActivityDestroy(a: Activity) { calls += "destroy" }
    override fun onActivityResult(a: Activity, request: Int, result: Int, data: Intent?) { calls += "result $request $result" }
    override fun onActivityRequestPermissionsResult(a: Activity, request: Int, p: Array<String>, g: IntArray) { calls += "permissions $request" }
    override fun onActivityNewIntent(a: Activity, intent: Intent) { calls += "newIntent" }
    override fun onActivityLowMemory(a: Activity) { calls += "lowMemory" }
    override fun onActivityTrimMemory(a: Activity, level: Int) { calls += "trim $level" }
    override fun onActivityWindowFocusChanged(a: Activity, hasFocus: Boolean) { calls += "focus $hasFocus" }
    override fun onActivityConfigurationChanged(a: Activity, c: Configuration) { calls += "configuration" }
    /**
     * The data sits in quotes, so empty data shows as ''.
     */
    override fun onReceiveGameEvent(eventName: String, data: String) { calls += "event $eventName '$data'" }

    companion object { val calls = mutableListOf<String>() }
}

/** Test-only class of the SDK package that is not an ISDK. */
class NotAnSDK
