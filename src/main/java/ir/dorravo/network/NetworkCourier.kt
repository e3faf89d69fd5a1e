/*
 * Client for the analytics server: identify turns an IdentificationModel into a JSON body, POSTs
 * it to the identify path and reads userId and automationUserId from the reply. identify returns a
 * function, so nothing is sent until the caller invokes it, and each invocation sends the request
 * again.
 */
package ir.dorravo.network

import ir.dorravo.IdentificationModel
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The ids the identify reply carries.
 */
internal class UserIdResponse(val userId: String, val automationUserId: String)

/** Talks to the analytics server at [serverUrl]. Each call runs when it is invoked. */
internal class NetworkCourier(private val serverUrl: String) {
    fun identify(model: IdentificationModel): () -> UserIdResponse = {
        val body = JSONObject()
            .put("userId", model.userId)
            .put("automationUserId", model.automationUserId)
            .put("customUserId", model.customUserId)
            .put("sdkUserId", model.sdkUserId)
            .put("androidAdId", model.androidAdId)
            .put("oaid", model.oaid)
            .put("facebookAttributionId", model.facebookAttributionId)
            .put("manufacturer", model.manufacturer)
            .put("androidId", model.androidId)
            .put("model", model.model)
            .put("customAttributes", JSONObject(model.customAttributes))
        val answer = JSONObject(post("identify", body.toString()))
        UserIdResponse(answer.getString("userId"), answer.optString("automationUserId"))
    }

    private fun post(path: String, body: String): String {
        // The path is joined after a slash, so serverUrl is given without a trailing slash.
        val connection = URL("$serverUrl/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written as UTF-8 bytes, the default charset of toByteArray.
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Any status outside 200 to 299 becomes an IOException, e.g. "HTTP 404 from identify",
            // which reaches whoever invoked identify's function.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $path")
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            // Runs on success and on failure, so each call releases its connection.
            connection.disconnect()
        }
    }
}
