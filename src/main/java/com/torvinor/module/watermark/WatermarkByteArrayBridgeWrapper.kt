package com.torvinor.module.watermark

/**
 * PNG bytes of a watermark, handed to the game.
 */
class WatermarkByteArrayBridgeWrapper {
    var bytes: ByteArray? = null
}
