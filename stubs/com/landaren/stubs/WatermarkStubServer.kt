/*
 * Each genMark request is logged, invalid ones included, but clear empties only that log. The id
 * map and counter never reset, so ids keep rising across tests and earlier image URLs stay served.
 * Ids start at 1 through incrementAndGet, so /image/0.png always gets a 404.
 */
package com.landaren.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * Stand-in for the watermark server (outside code), on loopback port 18081, which the SDK's setting
 * runemark_env.properties points every environment at. genMark takes the request (app id, content,
 * width, height) and answers the URL of an image; that image is drawn from the request: a
 * transparent PNG of its width and height with its content written across it.
 */
object WatermarkStubServer {
    const val PORT = 18081

    /** A genMark request as the server got it. */
    class MarkRequest(val appId: String, val content: String, val width: Int, val height: Int, val token: String?, val tokenType: String?)

    private val requests = CopyOnWriteArrayList<MarkRequest>()
    private val marks = ConcurrentHashMap<Int, MarkRequest>()
    private val nextId = AtomicInteger()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        System.setProperty("java.awt.headless", "true")
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
            createContext("/sdk_global/marker/api/genMark") { exchange -> exchange.use { genMark(it) } }
            createContext("/image/") { exchange -> exchange.use { image(it) } }
            start()
        }
    }

    fun requests(): List<MarkRequest> = requests.toList()

    fun clear() = requests.clear()

    private fun genMark(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val request = MarkRequest(
            body.optString("app_id"), body.optString("content"), body.optInt("width"), body.optInt("height"),
            exchange.requestHeaders.getFirst("x-rpc-unify_token"), exchange.requestHeaders.getFirst("x-rpc-unify_token_type")
        )
        requests.add(request)
        val answer = JSONObject()
        if (request.appId.isEmpty() || request.width <= 0 || request.height <= 0) {
            answer.put("retcode", -1).put("message", "invalid request")
        } else {
            val id = nextId.incrementAndGet()
            marks[id] = request
            answer.put("retcode", 0).put("message", "OK")
                .put("data", JSONObject().put("url", "http://127.0.0.1:$PORT/image/$id.png"))
        }
        send(exchange, 200, "application/json", answer.toString().toByteArray())
    }

    private fun image(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/image/").removeSuffix(".png").toIntOrNull()
        val request = id?.let { marks[it] }
        if (request == null) {
            send(exchange, 404, "text/plain", "no such image".toByteArray())
            return
        }
        val image = BufferedImage(request.width, request.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.color = Color(128, 128, 128, 60)
        graphics.font = Font(Font.SANS_SERIF, Font.PLAIN, maxOf(10, minOf(request.width, request.height) / 10))
        val step = graphics.font.size * 4
        for (y in step / 2 until request.height step step) {
            graphics.drawString(request.content, (y / step % 2) * step / 2, y)
        }
        graphics.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        send(exchange, 200, "image/png", png)
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
