package com.landaren.sdk.runemark.internal.constant

import java.util.Properties

/**
 * Each environment's host, from the setting runemark_env.properties that ships with the SDK.
 */
enum class RuneMarkInnerEnv {
    PROD, SANDBOX, PROD_OS, SANDBOX_OS, DEV, DEV_OS;

    fun getEnvHost(): String = hosts.getProperty(name).removeSuffix("/")

    private companion object {
        val hosts: Properties by lazy {
            Properties().apply {
                RuneMarkInnerEnv::class.java.getResourceAsStream("/runemark_env.properties")!!.use { load(it) }
            }
        }
    }
}
