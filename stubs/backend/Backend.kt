/*
 * Stand-in for the app's REST backend, which cannot be had: a small working server on the JDK's HTTP server,
 * keeping its data in memory, seeded from catalogue.json beside this file. Every answer is computed from that
 * data and the request, wrapped as {"data": ..., "message": ...}. No account is ever subscribed unless a test
 * marks it so itself.
 */
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class Call(val exchange: HttpExchange, val groups: List<String>, val backend: Backend) {
    val body: String = exchange.requestBody.readBytes().decodeToString()
    val json: JsonObject by lazy { if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject }
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val token: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    /** The logged-in user of this request, or null for a guest. */
    val user: JsonObject? get() = backend.users.values.firstOrNull { token != null && it["token"]?.asString == token }
}

class Failure(val status: Int, message: String) : Exception(message)

class Backend(port: Int = 0) {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url: String get() = "http://localhost:${server.address.port}/"
    val catalogue: JsonObject
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Any?>>()

    /** Test switches: every API call fails with 500, and the version the server calls the latest. */
    var failing = false
    val users = LinkedHashMap<String, JsonObject>()
    /** The one-time codes "sent" by SMS: (mobile, code), newest last. */
    val outbox = mutableListOf<Pair<String, String>>()

    init {
        val dir = listOf("stubs/backend", "../stubs/backend").first { File(it).isDirectory }
        catalogue = JsonParser.parseString(File("$dir/catalogue.json").readText().replace("{base}", url)).asJsonObject
        server.createContext("/") { ex -> handle(ex) }
        server.createContext("/files/") { ex ->
            val f = File("$dir/files/" + ex.requestURI.path.substringAfterLast('/'))
            val bytes = if (f.isFile) f.readBytes() else ByteArray(0)
            ex.sendResponseHeaders(if (f.isFile) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        homeRoutes(); browseRoutes(); movieRoutes(); socialRoutes(); playbackRoutes(); accountRoutes(); chatRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes += Triple(method, Regex("/api/$path"), handler)
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** A new user with the given mobile number, role "user", no subscription, logged in under its "token". */
    fun newUser(mobile: String): JsonObject = JsonObject().apply {
        addProperty("id", users.size + 1); addProperty("mobile", mobile); addProperty("role", "user")
        addProperty("token", java.util.UUID.randomUUID().toString())
    }.also { users[mobile] = it }

    fun array(name: String): List<JsonObject> = catalogue.getAsJsonArray(name).map { it.asJsonObject }
    fun byId(name: String, id: Int?) = array(name).firstOrNull { it["id"].asInt == id } ?: throw Failure(404, "یافت نشد")
    fun tree(value: Any?): JsonElement = gson.toJsonTree(value)

    /** A movie or series as the lists show it. */
    fun summary(m: JsonObject) = JsonObject().apply {
        for (k in listOf("id", "title", "type", "poster", "year", "imdb_rating")) add(k, m[k])
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val answer = JsonObject()
        try {
            if (failing) throw Failure(500, "server error")
            val path = ex.requestURI.path
            val (_, regex, handler) = routes.firstOrNull { it.first == ex.requestMethod && it.second.matches(path) }
                ?: throw Failure(404, "not found: $path")
            val result = handler(Call(ex, regex.matchEntire(path)!!.groupValues.drop(1), this))
            if (result is Pair<*, *>) {
                answer.add("data", tree(result.first)); answer.addProperty("message", result.second as String?)
            } else answer.add("data", tree(result))
        } catch (e: Failure) {
            status = e.status; answer.addProperty("message", e.message)
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun JsonArray.ints() = map { it.asInt }

fun main(args: Array<String>) {
    val b = Backend(args.firstOrNull()?.toInt() ?: 8080).start()
    println("backend stand-in at ${b.url}api/")
}
