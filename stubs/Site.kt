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
    /** Each registration as "token|cookie|user-agent". */
    val tokens = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    val url get() = "http://${loopback.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val (code, body) = if (ex.requestMethod == "POST" && path == "app/push-token") {
                val form = ex.requestBody.readBytes().decodeToString()
                val token = URLDecoder.decode(form.substringAfter("token=").substringBefore('&'), "UTF-8")
                val cookie = ex.requestHeaders.getFirst("Cookie")
                val ua = ex.requestHeaders.getFirst("User-Agent")
                println("site: push token=$token cookie=$cookie user-agent=$ua")
                tokens += "$token|$cookie|$ua"
                200 to "ok".toByteArray()
            } else {
                val f = File(dir, path)
                if (ex.requestMethod == "GET" && f.isFile) 200 to f.readBytes() else 404 to ByteArray(0)
            }
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
