/*
 * Sends the app's HTTP requests to the server at Session.server through one shared OkHttp client,
 * adding a Bearer token from Session.token. Blocking calls go through execute or call, and the
 * suspend helpers move them onto Dispatchers.IO. execute turns network failures into ApiError code
 * 0 and error statuses into ApiError with a message from errorOf. A 401 is also pushed to
 * unauthorized, except during sign-in and sign-out. Request bodies are built from plain Kotlin
 * values by toJson, and responses are decoded with the lenient json instance.
 */
package be.pellerel.moun.data

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client HTTP vers le serveur moUn.
 *
 * Contrat / authentification :
 *  - Connexion : POST /api/auth/sign-in/email {email,password} → { token }
 *  - Requêtes   : Authorization: Bearer <token>
 *  - 401 → la session est expirée : on émet [unauthorized].
 */
object Api {

    /** JSON tolérant : champs inconnus ignorés, valeurs invalides ramenées aux défauts, nulls omis. */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * Émis quand le serveur répond 401 : la session n'est plus valable.
     */
    val unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * The 20-second connect limit fails fast on an unreachable host, while the 300-second read and
     * write limits leave room for slow transfers such as postFile and download.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json".toMediaType()

    // ── Construction des requêtes ────────────────────────────────────────────

    fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        val builder = "${Session.server}/$path".toHttpUrl().newBuilder()
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build()
    }

    fun authorized(path: String, query: Map<String, String> = emptyMap()): Request.Builder {
        // With no token this throws before any request is made, and it does not emit unauthorized.
        val token = Session.token.value
            ?: throw ApiError(401, "Session expirée, reconnecte-toi.")
        return Request.Builder()
            .url(url(path, query))
            .header("Authorization", "Bearer $token")
    }

    // ── Exécution ────────────────────────────────────────────────────────────

    fun execute(request: Request, signalUnauthorized: Boolean = true): String {
        // Connection and timeout failures become ApiError code 0, so callers can tell them apart
        // from HTTP statuses.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiError(0, "Serveur injoignable : ${e.message ?: "réseau"}")
        }
        response.use {
            // The body is read before the status check so errorOf can pull a message out of it,
            // and use closes the response on every path.
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // tryEmit never suspends. With the single extra buffer slot, a second signal is
                // dropped while an earlier one is still waiting for a collector.
                if (it.code == 401 && signalUnauthorized) unauthorized.tryEmit(Unit)
                throw ApiError(it.code, errorOf(it.code, body))
            }
            return body
        }
    }

    /** Exécute sans lever sur un statut d'erreur : renvoie (code HTTP, corps). */
    fun call(request: Request): Pair<Int, String> {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiError(0, "Serveur injoignable : ${e.message ?: "réseau"}")
        }
        response.use {
            // Unlike execute, this always signals a 401, because it has no opt-out flag.
            if (it.code == 401) unauthorized.tryEmit(Unit)
            return it.code to it.body?.string().orEmpty()
        }
    }

    /** Message d'erreur lisible : corps { error }, puis { message }, puis statut HTTP. */
    fun errorOf(code: Int, body: String?): String {
        // A body that is empty, not JSON, or not a JSON object gives null here, so the fixed
        // fallbacks below are used.
        val data = runCatching { json.parseToJsonElement(body.orEmpty()).jsonObject }.getOrNull()
        val err = data?.get("error")?.jsonPrimitive?.content
            ?: data?.get("message")?.jsonPrimitive?.content
        // The body's message wins except for a 429, which always gets the fixed text. For example,
        // a 500 with {"message":"x"} gives "x", and a 404 with an empty body gives "Erreur serveur
        // (404).".
        return when (code) {
            401 -> err ?: "Identifiants incorrects ou session expirée."
            429 -> "Trop de tentatives, réessaie dans une minute."
            else -> err ?: "Erreur serveur ($code)."
        }
    }

    suspend fun raw(request: Request): String = withContext(Dispatchers.IO) {
        execute(request)
    }

    // ── Authentification ─────────────────────────────────────────────────────

    /**
     * Connexion : le token vient du champ JSON `token`.
     */
    suspend fun signIn(email: String, password: String): String = withContext(Dispatchers.IO) {
        // The sign-in body is {"email":…,"password":…}. It uses url rather than authorized because
        // no token exists yet.
        val request = Request.Builder()
            .url(url("api/auth/sign-in/email"))
            .post(json.encodeToString(JsonObject.serializer(), buildJson("email" to email, "password" to password)).toRequestBody(JSON_TYPE))
            .build()
        // signalUnauthorized is false, so wrong credentials still throw ApiError but do not look
        // like an expired session.
        val body = execute(request, signalUnauthorized = false)

        // A reply with no "token" field is reported as ApiError code 0. The token is only returned
        // here, not stored.
        val token = json.parseToJsonElement(body).jsonObject["token"]?.jsonPrimitive
        token?.content ?: throw ApiError(0, "Réponse invalide du serveur.")
    }

    /**
     * Every failure is captured in the Result instead of being thrown, including the missing-token
     * error from authorized.
     */
    suspend fun signOut(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            execute(
                authorized("api/auth/sign-out")
                    .post("{}".toRequestBody(JSON_TYPE))
                    .build(),
                signalUnauthorized = false,
            )
        }
    }

    // ── Raccourcis JSON ──────────────────────────────────────────────────────

    suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T =
        json.decodeFromString(raw(authorized(path, query).get().build()))

    /**
     * Throws kotlinx SerializationException if the reply does not match T.
     */
    suspend inline fun <reified T> send(
        path: String,
        method: String = "POST",
        body: Map<String, Any?> = emptyMap(),
    ): T = json.decodeFromString(sendRaw(path, method, body))

    /**
     * An empty map still sends "{}". The method must allow a body, because OkHttp rejects a body
     * with GET.
     */
    suspend fun sendRaw(path: String, method: String = "POST", body: Map<String, Any?> = emptyMap()): String =
        raw(
            authorized(path)
                .method(method, json.encodeToString(JsonElement.serializer(), toJson(body)).toRequestBody(JSON_TYPE))
                .build(),
        )

    fun jsonBody(body: Map<String, Any?>): RequestBody =
        json.encodeToString(JsonElement.serializer(), toJson(body)).toRequestBody(JSON_TYPE)

    // ── Envoi / téléchargement de fichiers ───────────────────────────────────

    /** Envoie un fichier brut en POST ; renvoie (code HTTP, corps) sans lever sur un statut d'erreur. */
    suspend fun postFile(path: String, file: File, contentType: String): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // This bypasses execute, so error statuses are returned instead of thrown, no 401 is
            // signalled, and an IOException propagates unwrapped.
            val request = authorized(path)
                .post(file.asRequestBody(contentType.toMediaType()))
                .build()
            client.newCall(request).execute().use {
                it.code to it.body?.string().orEmpty()
            }
        }

    /** Télécharge un fichier vers [dest]. */
    suspend fun download(path: String, query: Map<String, String>, dest: File): File =
        withContext(Dispatchers.IO) {
            // A non-2xx status throws ApiError, but network IOExceptions are not converted to
            // ApiError here.
            val response = client.newCall(authorized(path, query).get().build()).execute()
            response.use {
                if (!it.isSuccessful) {
                    throw ApiError(it.code, errorOf(it.code, it.body?.string()))
                }
                dest.parentFile?.mkdirs()
                // The body is streamed to disk rather than loaded into memory. A partly written
                // dest is left behind if the copy fails.
                dest.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
            }
            dest
        }

    // ── Photos de dictée (instantanés) ──────────────────────────────────────

    /**
     * Envoie une photo avec sa position audio et sa légende.
     * Multipart, clés `photo`, `atS`, `body` (POST /api/recordings/:id/photo).
     */
    suspend fun uploadPhoto(
        recordingId: Int,
        jpeg: ByteArray,
        atS: Double?,
        caption: String = "",
    ): String = withContext(Dispatchers.IO) {
        // The parts atS and body are added only when present, so the server never receives an
        // empty caption or a null position.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .apply {
                // The Double's toString is sent, so 12.5 becomes "12.5".
                if (atS != null) addFormDataPart("atS", atS.toString())
                if (caption.isNotEmpty()) addFormDataPart("body", caption)
                addFormDataPart(
                    "photo", "photo.jpg",
                    jpeg.toRequestBody("image/jpeg".toMediaType()),
                )
            }
            .build()
        execute(
            authorized("api/recordings/$recordingId/photo")
                .post(body)
                .build(),
        )
    }

    // ── Construction d'un corps JSON ────────────────────────────────────────

    /** Objet JSON à partir de paires. */
    fun buildJson(vararg pairs: Pair<String, Any?>): JsonObject =
        toJson(mapOf(*pairs)) as JsonObject

    /**
     * Each value is converted recursively, and map keys pass through toString. For example,
     * mapOf("a" to listOf(1, null)) gives {"a":[1,null]}. Any unhandled type, such as an enum,
     * falls through to its string form.
     */
    fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    /** Corps brut avec le type MIME donné. */
    fun requestBody(bytes: ByteArray, type: String): RequestBody =
        bytes.toRequestBody(type.toMediaType())
}
