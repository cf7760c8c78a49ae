// Stand-in for the site (zaldeto.ru) on this machine's loopback: serves the files of this folder
// (app/version.json for the update check) and takes the app's push token registration
// (POST app/push-token), printing what it received.
package ru.zaldeto.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class Site(private val dir: File = File("stubs")) {
    /** Each request as printed, e.g. "GET /app/version.json". */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    val url get() = "http://${loopback.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            var line = "${ex.requestMethod} /$path"
            val (code, body) = if (ex.requestMethod == "POST" && path == "app/push-token") {
                val form = ex.requestBody.readBytes().decodeToString()
                val token = URLDecoder.decode(form.substringAfter("token=").substringBefore('&'), "UTF-8")
                line += " token=$token cookie=${ex.requestHeaders.getFirst("Cookie")}" +
                    " user-agent=${ex.requestHeaders.getFirst("User-Agent")}"
                200 to "ok".toByteArray()
            } else {
                val f = File(dir, path)
                if (ex.requestMethod == "GET" && f.isFile) 200 to f.readBytes() else 404 to ByteArray(0)
            }
            println("site: $line -> $code")
            requests += line
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
