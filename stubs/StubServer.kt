package ir.dorravo.stubs

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the tracking back end (events, SDK config, attribution, tracker links), on
 * loopback; answers come from what a run registered and what the SDK sent.
 */
class StubServer {
    private val server = MockWebServer()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val apps = Collections.synchronizedMap(HashMap<String, Pair<String, String>?>())
    private val users = ConcurrentHashMap<String, String>()

    /** Received parcels, parsed and as raw text. */
    val parcels: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
    val rawParcels: MutableList<String> = CopyOnWriteArrayList()
    /** Config per app id, attribution per user id, Location per tracker. */
    val configs = ConcurrentHashMap<String, Map<String, Any?>>()
    val attributions = ConcurrentHashMap<String, Map<String, Any?>>()
    val trackers = ConcurrentHashMap<String, String>()
    @Volatile var clockOffset = 0L
    /** While set, config answers wait (up to 10 s) for it to be counted down. */
    @Volatile var configGate: CountDownLatch? = null
    /** While true every request gets 503. */
    @Volatile var down = false

    val host get() = server.hostName
    val port get() = server.port

    fun now() = System.currentTimeMillis() + clockOffset

    /** The user id this server gives the device with [androidId]. */
    fun userIdFor(androidId: Any?): String = users.getOrPut("$androidId") { UUID.randomUUID().toString() }

    /** [secret] is (secret id, secret value); with it, engagement requests must be signed. */
    fun addApp(appId: String, secret: Pair<String, String>? = null) { apps[appId] = secret }

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = runCatching { answer(request) }
                .getOrElse { MockResponse().setResponseCode(400) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    private fun answer(r: RecordedRequest): MockResponse {
        if (down) return MockResponse().setResponseCode(503)
        val url = r.requestUrl!!
        val seg = url.pathSegments
        return when {
            r.method == "POST" && url.encodedPath == "/v3/engagement_event" -> engagement(r)
            seg.size == 3 && seg[0] == "apps" && seg[2] == "sdk-config-v3" -> {
                configGate?.await(10, TimeUnit.SECONDS)
                ok(mapOf("sdkConfig" to configs[seg[1]], "serverTime" to now()))
            }
            seg.size == 4 && seg[0] == "analyze" && seg[3] == "app-user-attribution-info" ->
                attributions[url.queryParameter("user-id")]?.let { ok(it) } ?: code(404)
            seg.size == 1 -> trackers[seg[0]]?.let { code(302).setHeader("Location", it) }
                ?: code(404)
            else -> code(404)
        }
    }

    private fun engagement(r: RecordedRequest): MockResponse {
        val appId = r.getHeader("X-Application-Id") ?: return code(401)
        if (!apps.containsKey(appId)) return code(403)
        val raw = r.body.readUtf8()
        @Suppress("UNCHECKED_CAST")
        val parcel = JsonReader.of(Buffer().writeUtf8(raw)).readJsonValue() as Map<String, Any?>
        apps[appId]?.let { (id, value) ->
            val fields = Regex("(\\w+)=\"([^\"]*)\"").findAll(r.getHeader("Authorization") ?: "")
                .associate { it.groupValues[1] to it.groupValues[2] }
            val ts = ((parcel["events"] as List<*>)[0] as Map<*, *>)["timestamp"] as Number
            val text = ts.toLong().toString() + value + signedDeviceInfo(raw)
            val sig = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
            if (fields["secret_id"] != id || fields["signature"] != sig) return code(401)
        }
        parcels += parcel
        rawParcels += raw
        val device = (parcel["metaData"] as Map<*, *>)["deviceInfo"] as Map<*, *>
        return ok(mapOf("userId" to userIdFor(device["androidId"]), "timestamp" to now()))
    }

    /** canonical(metaData.deviceInfo) from the text, numbers as written. */
    private fun signedDeviceInfo(raw: String): String {
        val r = JsonReader.of(Buffer().writeUtf8(raw))
        r.beginObject()
        while (r.nextName() != "metaData") r.skipValue()
        r.beginObject()
        while (r.nextName() != "deviceInfo") r.skipValue()
        return canonical(r)
    }

    private fun canonical(r: JsonReader): String {
        val m = sortedMapOf<String, String>()
        r.beginObject()
        while (r.hasNext()) {
            val key = r.nextName()
            when (r.peek()) {
                JsonReader.Token.BEGIN_OBJECT -> m[key] = "{" + canonical(r) + "}"
                JsonReader.Token.BOOLEAN -> m[key] = r.nextBoolean().toString()
                JsonReader.Token.NULL -> r.skipValue()
                else -> m[key] = r.nextString()
            }
        }
        r.endObject()
        return m.entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    private fun code(c: Int) = MockResponse().setResponseCode(c)
    private fun ok(body: Any) = code(200).setBody(json.toJson(body))
}
