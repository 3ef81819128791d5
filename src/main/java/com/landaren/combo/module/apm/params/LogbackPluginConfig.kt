/*
 * Logback plugin settings; a null enable_retrieve counts as off when built.
 */
package com.landaren.combo.module.apm.params

data class LogbackPluginConfig(var enable_retrieve: Boolean? = false)
