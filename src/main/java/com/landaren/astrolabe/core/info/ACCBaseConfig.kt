package com.landaren.astrolabe.core.info

/**
 * Config that a plugin takes from init's data; plugins extend it with their own fields.
 */
open class ACCBaseConfig
