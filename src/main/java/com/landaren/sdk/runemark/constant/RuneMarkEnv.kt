package com.landaren.sdk.runemark.constant

/**
 * Environment that RuneMark runs in; each one has a host of its own.
 */
enum class RuneMarkEnv {
    PROD, SANDBOX, PROD_OS, SANDBOX_OS, DEV, DEV_OS
}
