package com.landaren.torvinor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.landaren.combo.framework.ComboInternal
import com.torvinor.framework.base.SDKConfig

/**
 * Activity base of the game: it is the game activity of the SDK, and hands its activity results to
 * the modules.
 */
open class TorviNorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SDKConfig.getInstance().activity = this
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ComboInternal.onActivityResult(requestCode, resultCode)
    }
}
