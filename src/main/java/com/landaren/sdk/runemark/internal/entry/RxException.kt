package com.landaren.sdk.runemark.internal.entry

/**
 * A failed watermark request with its SDK code, carried through RxJava's error channel.
 */
class RxException(val code: Int, val rxMessage: String) : Exception(rxMessage)
