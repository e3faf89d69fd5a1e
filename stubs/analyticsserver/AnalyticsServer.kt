// Stand-in for the analytics server, which can't be had here: a small working replacement that
// answers the identify request on this machine's loopback port. It gives one user id per SDK user
// id and one automation user id per user id and custom user id, keeps both across calls, and
// answers 400 to a malformed request. Run by itself: AnalyticsServer.main(port).
package analyticsserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsServer(port: Int) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val userIds = ConcurrentHashMap<String, String>()
  private val automationUserIds = ConcurrentHashMap<String, String>()

  /** Every well-formed identify request, in the order received. */
  val received = CopyOnWriteArrayList<JSONObject>()

  init {
    server.createContext("/identify", ::identify)
    server.start()
  }

  private fun identify(exchange: HttpExchange) {
    val (status, answer) = try {
      val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
      val userId = userIds.getOrPut(request.getString("sdkUserId")) { UUID.randomUUID().toString() }
      val automationUserId = automationUserIds.getOrPut("$userId\n${request.optString("customUserId")}") { UUID.randomUUID().toString() }
      received.add(request)
      200 to JSONObject().put("userId", userId).put("automationUserId", automationUserId)
    } catch (error: JSONException) {
      400 to JSONObject().put("error", error.message)
    }
    val bytes = answer.toString().toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      AnalyticsServer(args[0].toInt())
    }
  }
}
