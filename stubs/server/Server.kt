// Stand-in for the app's server (tests, the start, manual runs): an in-memory HTTP server on 127.0.0.1 answering every endpoint the app calls from its own state.
package stubs.server

import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.time.*
import java.util.concurrent.*
import kotlinx.serialization.json.*

/** The release served by /android/latest.json; none means 404. */
data class ServedRelease(val versionCode: Int, val versionName: String, val notes: String = "")

class HttpError(val code: Int, message: String) : Exception(message)

class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

/**
 * The server. `StandInServer().start()` listens on a free loopback port; [url] has no trailing
 * slash, as the app joins "${server}/$path". Accounts come from stubs/server/accounts.txt unless
 * [accounts] names another file. [store] holds the whole state (lock it with synchronized(store)).
 */
class StandInServer(port: Int = 0, accounts: File? = null) {
    val store = Store().also { it.load(accounts ?: Store.seedFile()) }
    @Volatile var release: ServedRelease? = null
    /** Each request as "METHOD /path", in the order served. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** While above 0, each request is answered 503 and counts it down, as a server that is restarting. */
    @Volatile var unavailable = 0
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var pool: ExecutorService? = null
    private val router = Router().apply {
        authRoutes(); homeRoutes(); taskRoutes(); agendaRoutes(); goalRoutes(); reminderRoutes()
        recordingRoutes(); intakeRoutes(); assistantRoutes(); settingsRoutes(); voiceRoutes(); updateRoutes()
    }
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): StandInServer {
        pool = Executors.newFixedThreadPool(4).also { http.executor = it }
        http.createContext("/") { exchange -> respond(exchange) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool?.shutdownNow()
    }

    private fun respond(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
        val reply = try {
            val bytes = exchange.requestBody.readBytes()
            if (unavailable > 0) { unavailable--; throw HttpError(503, "Serveur en redémarrage.") }
            synchronized(store) { router.dispatch(this, exchange, bytes) }
        } catch (e: HttpError) {
            Reply(e.code, obj("error" to e.message).toString().toByteArray())
        } catch (e: Exception) {
            Reply(500, obj("error" to "Erreur du serveur de remplacement : $e").toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.use { it.write(reply.bytes) }
        exchange.close()
    }
}

/** One request, with its path parameters, query, headers, body and signed-in account. */
class Call(
    val server: StandInServer,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val bytes: ByteArray,
) {
    var account: Account? = null
    var token: String? = null
    val store: Store get() = server.store
    val user: User get() = store.userOf(account ?: throw HttpError(401, "Session expirée, reconnecte-toi."))
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
    /** The server's own address as the app reaches it. */
    val base: String get() = server.url
    fun header(name: String): String? = headers[name.lowercase()]
    fun id(name: String = "id"): Int = params[name]?.toIntOrNull() ?: throw HttpError(404, "Introuvable.")
    fun has(key: String) = body.containsKey(key)
    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    fun double(key: String): Double? = (body[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
    fun int(key: String): Int? = double(key)?.toInt()
    fun time(key: String): Instant? = store.parseTime(str(key))
    fun list(key: String): List<JsonElement> = (body[key] as? JsonArray).orEmpty()
    fun strings(key: String): List<String> = list(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

class Route(val method: String, val parts: List<String>, val public: Boolean, val handle: Call.() -> Any?) {
    fun match(segments: List<String>): Map<String, String>? {
        if (segments.size != parts.size) return null
        val params = HashMap<String, String>()
        parts.forEachIndexed { i, p ->
            if (p.startsWith("{")) params[p.trim('{', '}')] = segments[i] else if (p != segments[i]) return null
        }
        return params
    }
}

class Router {
    private val routes = mutableListOf<Route>()
    fun on(method: String, path: String, public: Boolean = false, handle: Call.() -> Any?) {
        routes += Route(method, path.split('/'), public, handle)
    }
    fun get(path: String, public: Boolean = false, handle: Call.() -> Any?) = on("GET", path, public, handle)
    fun post(path: String, handle: Call.() -> Any?) = on("POST", path, false, handle)
    fun patch(path: String, handle: Call.() -> Any?) = on("PATCH", path, false, handle)
    fun put(path: String, handle: Call.() -> Any?) = on("PUT", path, false, handle)
    fun delete(path: String, handle: Call.() -> Any?) = on("DELETE", path, false, handle)

    fun dispatch(server: StandInServer, exchange: HttpExchange, bytes: ByteArray): Reply {
        val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val found = routes.mapNotNull { r -> r.match(segments)?.let { r to it } }
        if (found.isEmpty()) throw HttpError(404, "Introuvable.")
        val (route, params) = found.filter { it.first.method == exchange.requestMethod }
            .maxByOrNull { (r, _) -> r.parts.count { !it.startsWith("{") } }
            ?: throw HttpError(405, "Méthode non permise.")
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val call = Call(server, params, query, headers, bytes)
        call.token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
        call.account = call.token?.let { server.store.tokens[it] }
        if (!route.public && call.account == null) throw HttpError(401, "Session expirée, reconnecte-toi.")
        return when (val result = route.handle(call)) {
            is Reply -> result
            null, Unit -> Reply(200, obj("ok" to true).toString().toByteArray())
            else -> Reply(200, j(result).toString().toByteArray())
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
}

// ── JSON helpers ──────────────────────────────────────────────────────────────

/** Any value as JSON: maps, lists, numbers, strings, booleans, Instants (ISO) and JSON itself. */
fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { (k, v) -> k.toString() to j(v) })
    is Iterable<*> -> JsonArray(value.map { j(it) })
    else -> JsonPrimitive(value.toString())
}

/** A JSON object from pairs; null values are left out. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = j(mapOf(*pairs)) as JsonObject

fun ok(): JsonObject = obj("ok" to true)

fun bytesReply(bytes: ByteArray, type: String) = Reply(200, bytes, type)

fun htmlReply(title: String, text: String) = Reply(
    200,
    "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1><pre>${text.replace("<", "&lt;")}</pre>".toByteArray(),
    "text/html; charset=utf-8",
)

// ── Sign-in ──────────────────────────────────────────────────────────────────

fun Router.authRoutes() {
    on("POST", "api/auth/sign-in/email", public = true) {
        val email = str("email").orEmpty().trim().lowercase()
        val account = store.accounts.firstOrNull { it.email == email && it.password == str("password") }
            ?: throw HttpError(401, "E-mail ou mot de passe incorrect.")
        val token = store.randomToken()
        store.tokens[token] = account
        obj("token" to token, "user" to obj("name" to account.name, "email" to account.email))
    }
    post("api/auth/sign-out") {
        store.tokens.remove(token)
        ok()
    }
}

/** Manual use: `main [port] [versionCode versionName [notes]]` prints the URL and serves until stopped. */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toIntOrNull() ?: 0)
    if (args.size >= 3) server.release = ServedRelease(args[1].toInt(), args[2], args.getOrElse(3) { "" })
    server.start()
    println(server.url)
    Thread.currentThread().join()
}
