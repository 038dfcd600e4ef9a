// Stand-in for the access backend (a sign-in service, not rebuilt here): an HTTP server on 127.0.0.1
// that answers POST /api/mobile-access with `true` when the posted JSON's code is one it was started
// with, else `false`.
package ru.dalvevia.wms_cook

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class BackendStub(vararg codes: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/mobile-access") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            val code = runCatching { JSONObject(body).getString("code") }.getOrNull()
            val answer = (exchange.requestMethod == "POST" && code in codes).toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
