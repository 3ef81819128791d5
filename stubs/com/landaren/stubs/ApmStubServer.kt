package com.landaren.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the APM report server (outside code). It listens on loopback port 18080, which the
 * app's string resources apm_server_url_cn / _os point at, takes each upload (a JSON array of report
 * events POSTed to <area>/apm/dataUpload) and keeps what it got, to be read back.
 */
object ApmStubServer {
    const val PORT = 18080

    /** One upload: the path it was POSTed to and its body. */
    class Upload(val path: String, val body: String)

    private val uploads = CopyOnWriteArrayList<Upload>()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    if (it.requestMethod != "POST") {
                        it.sendResponseHeaders(405, -1)
                        return@use
                    }
                    val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
                    uploads.add(Upload(it.requestURI.path, body))
                    val answer = """{"retcode":0,"message":"OK"}""".toByteArray()
                    it.responseHeaders.add("Content-Type", "application/json")
                    it.sendResponseHeaders(200, answer.size.toLong())
                    it.responseBody.write(answer)
                }
            }
            start()
        }
    }

    fun uploads(): List<Upload> = uploads.toList()

    fun clear() = uploads.clear()

    /** Waits up to [timeoutMillis] for an upload whose body holds [text]. */
    fun awaitUpload(text: String, timeoutMillis: Long = 15_000): Upload? {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            uploads.firstOrNull { text in it.body }?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
}
