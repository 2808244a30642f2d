// Stand-in for the till's API server, which can't be had here: login.php and izdelki.php over HTTP
// on 127.0.0.1, answered from the users, organisations and products in stubs/api/till-data.tsv.
// Runs by itself too: main takes the port.
package net.garlalor.blagajna.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class TillApiServer(port: Int, data: File = File("stubs/api/till-data.tsv")) {
    private val records = data.readLines(Charsets.UTF_8)
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("\t") }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val form = form(exchange)
            val answer = when (exchange.requestURI.path.substringAfterLast('/')) {
                "login.php" -> login(form["username"], form["password"])
                "izdelki.php" -> products(form["organizacija"])
                else -> null
            }
            val body = (answer ?: "not found").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun login(username: String?, password: String?): String {
        val user = records.firstOrNull { it[0] == "user" && it[1] == username && it[2] == password }
            ?: return "{\"error\": true}"
        val organisation = records.first { it[0] == "organizacija" && it[1] == user[4] }
        return json(
            "uporabnik" to user[3], "username" to user[1], "token" to UUID.randomUUID().toString(),
            "organizacija" to user[4], "nazivOrganizacije" to organisation[2],
            "racunGlava" to organisation[3], "racunNoga" to organisation[4], "racunNaslov" to organisation[5]
        ).replaceFirst("{", "{\"error\": false, ")
    }

    /** The organisation's products, each value a string, as PHP sends database rows. */
    private fun products(organisation: String?): String =
        records.filter { it[0] == "izdelek" && it[1] == organisation }.joinToString(",", "[", "]") {
            json("id" to it[2], "opis" to it[3], "cena" to it[4], "kategorija" to it[5])
        }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun json(vararg fields: Pair<String, String>): String =
        fields.joinToString(", ", "{", "}") { (key, value) -> quote(key) + ": " + quote(value) }

    private fun quote(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

fun main(args: Array<String>) {
    val server = TillApiServer(args[0].toInt())
    server.start()
    println("Till API stand-in on http://127.0.0.1:" + server.port + "/API/")
}
