/*
 * Sends each request as one blocking HttpURLConnection exchange on the IO dispatcher, and ends
 * either with a decoded value or with an ApiException. call builds the connection and writes a
 * JSON body only for POST. It then reads the answer from the input or error stream, and either
 * decodes it with the caller's strategy or hands the status and text to errorFor. errorFor reads
 * any error body with the same json instance. That instance is public, and StayApi encodes its
 * request bodies with it, so both directions share its settings.
 */
package net.zenmelor.core.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** JSON over HTTP to one server; every failure comes out as an [ApiException]. */
class ApiClient(private val baseUrl: String) {
    /**
     * ignoreUnknownKeys lets an answer carry keys the models don't declare without failing the
     * decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Both fields have defaults, so any JSON object, even {}, decodes; text that is not such an
     * object fails and errorFor falls back to a null body.
     */
    @Serializable
    private class ErrorBody(val message: String? = null, val errors: Map<String, List<String>> = emptyMap())

    /** Sends [body] (POST) or nothing (GET) to [path], with [token] as the bearer, and reads the answer. */
    suspend fun <T> call(
        method: String,
        path: String,
        answer: DeserializationStrategy<T>,
        body: JsonElement? = null,
        token: String? = null,
    ): T = withContext(Dispatchers.IO) {
        /**
         * Only IOException from connecting, writing or reading becomes Network; the status check
         * and decoding sit outside this try, so their exceptions are not reported as network
         * failures.
         */
        val (status, text) = try {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (method == "POST") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // A POST without a body still sends {} rather than an empty stream.
                conn.outputStream.use { it.write((body ?: JsonObject(emptyMap())).toString().toByteArray()) }
            }
            val status = conn.responseCode
            // For error statuses HttpURLConnection's inputStream throws, so the error stream is
            // read instead; it may be null, which leaves the text empty.
            val stream = if (status < 400) conn.inputStream else conn.errorStream
            status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (e: IOException) {
            throw ApiException(ApiError.Network)
        }
        /**
         * Any status outside 2xx, for example 302 or 404, goes to errorFor. A 204 passes here, but
         * then decoding "" throws and it becomes a Server error.
         */
        if (status !in 200..299) throw ApiException(errorFor(status, text))
        try {
            json.decodeFromString(answer, text)
        } catch (e: IllegalArgumentException) {
            // SerializationException included: JSON of another shape than the call expects.
            throw ApiException(ApiError.Server(status, "The hotel's answer could not be read."))
        }
    }

    /**
     * Only the status picks the kind of error; the body supplies just the message and field
     * errors. For example, 422 with {"errors":{"email":["Taken"]}} gives Validation(null,
     * {email=[Taken]}), whose userMessage is "Taken".
     */
    private fun errorFor(status: Int, text: String): ApiError {
        val body = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
        return when (status) {
            401 -> ApiError.Unauthorized(body?.message)
            422 -> ApiError.Validation(body?.message, body?.errors.orEmpty())
            else -> ApiError.Server(status, body?.message)
        }
    }

    private companion object {
        /**
         * The same 15 s applies to connecting and to reading; a timeout is a
         * SocketTimeoutException, an IOException, so it ends as Network.
         */
        const val TIMEOUT_MS = 15_000
    }
}
