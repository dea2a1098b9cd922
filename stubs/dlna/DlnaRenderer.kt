// Stand-in for a DLNA TV (a UPnP MediaRenderer): a device, which is not rebuilt. It lets the casting
// code run on this machine: an HTTP server on 127.0.0.1 serves its device description and AVTransport
// SCPD and answers the AVTransport and RenderingControl actions from its own state, and a loopback UDP
// socket answers SSDP M-SEARCH. Nothing is decoded or shown: "playing" only moves the position on.
package dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/**
 * [playSpeeds]: the TransportPlaySpeed values of its SCPD (null: the SCPD lists none).
 * [withUrlBase]: the description gives a URLBase (`/tv/`) instead of URLs relative to its own
 * location (`/dev/description.xml`).
 */
class DlnaRenderer(val name: String = "Stand-in TV", val playSpeeds: List<String>? = listOf("1", "2", "1/2"), val withUrlBase: Boolean = false) {
    val udn = "uuid:" + UUID.randomUUID()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    /**
     * The SSDP socket is bound to a free loopback port instead of joining the multicast group on
     * port 1900, where a real renderer hears M-SEARCH. A search therefore has to be sent straight
     * to ssdpPort.
     */
    private val ssdp = DatagramSocket(0, loopback)
    val httpPort: Int get() = server.address.port
    val ssdpPort: Int get() = ssdp.localPort
    val location: String get() = "http://127.0.0.1:$httpPort" + if (withUrlBase) "/description.xml" else "/dev/description.xml"

    // What the TV holds
    @Volatile var uri = ""
    @Volatile var metadata = ""
    @Volatile var speed = "1"
    @Volatile var volume = 30
    @Volatile var duration = 0.0
    private var state = "NO_MEDIA_PRESENT"
    private var basePosition = 0.0
    private var playingSince = 0L

    fun start(): DlnaRenderer {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            when {
                // Only the description, the AVTransport SCPD and the two control URLs are served.
                // rc.xml and the event URLs named in the description get 404 here, whereas a real
                // renderer serves its RenderingControl SCPD and accepts GENA subscriptions at
                // those URLs.
                path.endsWith("description.xml") -> reply(exchange, 200, description())
                path.endsWith("avt.xml") -> reply(exchange, 200, scpd())
                path.endsWith("control/avt") || path.endsWith("control/rc") -> control(exchange)
                else -> reply(exchange, 404, "")
            }
        }
        server.start()
        Thread {
            val buffer = ByteArray(2048)
            while (!ssdp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { ssdp.receive(packet) } catch (e: Exception) { break }
                val text = String(packet.data, 0, packet.length)
                if (text.startsWith("M-SEARCH") && (text.contains("MediaRenderer:1") || text.contains("ssdp:all"))) {
                    val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\nSERVER: Stand-in UPnP/1.0\r\n" +
                        "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: $udn::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()
                    ssdp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                }
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    /** Stops answering: the HTTP server and the SSDP socket close. */
    fun stop() {
        ssdp.close()
        server.stop(0)
    }

    /** The transport state: NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK; PLAYING ends in STOPPED at the duration. */
    @Synchronized
    fun transportState(): String {
        position()
        return state
    }

    /** Seconds played; it moves on at the play speed while playing. */
    @Synchronized
    fun position(): Double {
        if (state != "PLAYING") return basePosition
        // The position comes only from the wall clock times the play speed. No media is fetched,
        // so any http URI set by SetAVTransportURI plays here until its duration.
        val now = basePosition + (System.currentTimeMillis() - playingSince) / 1000.0 * rate(speed)
        if (duration > 0 && now >= duration) {
            state = "STOPPED"
            basePosition = duration
            return duration
        }
        return now
    }

    @Synchronized
    private fun hold(next: String, position: Double = position()) {
        basePosition = position
        playingSince = System.currentTimeMillis()
        state = next
    }

    private fun control(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val action = exchange.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfter('#')
        val service = exchange.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringBefore('#')
        fun arg(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)?.let(::unescape).orEmpty()
        val out: Map<String, Any> = synchronized(this) {
            // Both control URLs share one action table, so an AVTransport action sent to
            // control/rc is answered too. A real device answers each service only at its own
            // controlURL.
            when (action) {
                "SetAVTransportURI" -> {
                    if (!arg("CurrentURI").startsWith("http")) return fault(exchange, 716, "Resource not found")
                    uri = arg("CurrentURI")
                    metadata = arg("CurrentURIMetaData")
                    duration = Regex("duration=\"([^\"]+)\"").find(metadata)?.groupValues?.get(1)?.let(::seconds) ?: 0.0
                    hold("STOPPED", 0.0)
                    emptyMap()
                }
                "Play" -> {
                    if (uri.isEmpty()) return fault(exchange, 701, "Transition not available")
                    if (playSpeeds != null && arg("Speed") !in playSpeeds) return fault(exchange, 717, "Play speed not supported")
                    val from = if (transportState() == "STOPPED" && position() >= duration && duration > 0) 0.0 else position()
                    speed = arg("Speed")
                    hold("PLAYING", from)
                    emptyMap()
                }
                "Pause" -> {
                    if (transportState() != "PLAYING") return fault(exchange, 701, "Transition not available")
                    hold("PAUSED_PLAYBACK")
                    emptyMap()
                }
                "Stop" -> {
                    if (uri.isNotEmpty()) hold("STOPPED", 0.0)
                    emptyMap()
                }
                "Seek" -> {
                    if (arg("Unit") != "REL_TIME") return fault(exchange, 710, "Seek mode not supported")
                    val target = seconds(arg("Target")) ?: return fault(exchange, 711, "Illegal seek target")
                    if (uri.isEmpty()) return fault(exchange, 701, "Transition not available")
                    hold(transportState(), target)
                    emptyMap()
                }
                "GetPositionInfo" -> mapOf("Track" to 1, "TrackDuration" to time(duration), "TrackMetaData" to metadata, "TrackURI" to uri,
                    "RelTime" to time(position()), "AbsTime" to time(position()), "RelCount" to 2147483647, "AbsCount" to 2147483647)
                "GetTransportInfo" -> mapOf("CurrentTransportState" to transportState(), "CurrentTransportStatus" to "OK", "CurrentSpeed" to speed)
                "GetVolume" -> mapOf("CurrentVolume" to volume)
                "SetVolume" -> {
                    // GetVolume and SetVolume ignore InstanceID and Channel and keep one volume,
                    // whereas a real RenderingControl keeps the volume per channel.
                    volume = arg("DesiredVolume").toIntOrNull()?.takeIf { it in 0..100 } ?: return fault(exchange, 402, "Invalid Args")
                    emptyMap()
                }
                else -> return fault(exchange, 401, "Invalid Action")
            }
        }
        reply(exchange, 200, envelope("<u:${action}Response xmlns:u=\"$service\">" + out.entries.joinToString("") { "<${it.key}>${escape(it.value.toString())}</${it.key}>" } + "</u:${action}Response>"))
    }

    private fun fault(exchange: HttpExchange, code: Int, description: String) = reply(exchange, 500, envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
            "<errorCode>$code</errorCode><errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>"))

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun description() = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>" +
        (if (withUrlBase) "<URLBase>http://127.0.0.1:$httpPort/tv/</URLBase>" else "") +
        "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>${escape(name)}</friendlyName>" +
        "<manufacturer>Stand-in</manufacturer><modelName>DlnaRenderer</modelName><UDN>$udn</UDN><serviceList>" +
        "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>" +
        "<SCPDURL>avt.xml</SCPDURL><controlURL>control/avt</controlURL><eventSubURL>event/avt</eventSubURL></service>" +
        "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>" +
        "<SCPDURL>rc.xml</SCPDURL><controlURL>control/rc</controlURL><eventSubURL>event/rc</eventSubURL></service></serviceList></device></root>"

    private fun scpd() = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><serviceStateTable>" +
        "<stateVariable sendEvents=\"no\"><name>TransportState</name><dataType>string</dataType></stateVariable>" +
        "<stateVariable sendEvents=\"no\"><name>TransportPlaySpeed</name><dataType>string</dataType>" +
        (playSpeeds?.joinToString("", "<allowedValueList>", "</allowedValueList>") { "<allowedValue>$it</allowedValue>" } ?: "") +
        "</stateVariable></serviceStateTable></scpd>"

    private fun rate(text: String): Double = text.split('/').let { it[0].toDouble() / (it.getOrNull(1)?.toDouble() ?: 1.0) }

    private fun time(seconds: Double): String {
        val total = seconds.toLong()
        return String.format("%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
    }

    private fun seconds(text: String): Double? = text.split(':').takeIf { it.size == 3 }?.let { (h, m, s) ->
        val hours = h.toLongOrNull(); val minutes = m.toLongOrNull(); val secs = s.toDoubleOrNull()
        if (hours == null || minutes == null || secs == null) null else hours * 3600 + minutes * 60 + secs
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
