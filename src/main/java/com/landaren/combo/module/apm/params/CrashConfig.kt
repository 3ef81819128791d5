package com.landaren.combo.module.apm.params

/**
 * The start JSON's crash_config; none of its fields is read.
 */
class CrashConfig
