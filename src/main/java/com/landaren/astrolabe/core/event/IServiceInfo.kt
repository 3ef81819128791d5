package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.Astrolabe

/**
 * The service a report belongs to, as named in its envelope.
 */
interface IServiceInfo {
    val applicationId: Int
    val applicationName: String
    val eventId: Int
    val eventName: String

    companion object {
        /**
         * Base URL of the APM server for the area, from the app's string resource
         * apm_server_url_<area>.
         */
        fun switchEnv(area: String): String {
            val app = Astrolabe.application ?: return ""
            val id = app.resources.getIdentifier("apm_server_url_$area", "string", app.packageName)
            return if (id == 0) "" else app.getString(id)
        }
    }
}

class ApmServiceInfo : IServiceInfo {
    override val applicationId = 900007
    override val applicationName = "apm"
    override val eventId = 100011
    override val eventName = "APMReport"
}
