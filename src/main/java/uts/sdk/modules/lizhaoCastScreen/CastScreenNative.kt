/*
 * Drives UPnP media renderers. It finds them by SSDP multicast search or by a direct description
 * URL, reads each device description into a Device kept in the devices map, and sends AVTransport
 * and RenderingControl actions as SOAP POSTs. Discovery runs on the worker pool and is guarded by
 * scanToken: each start or stop bumps the token, so a scan or a late description fetch whose token
 * no longer matches reports nothing. Connect, disconnect and every command run in order on the
 * single commands thread, and they change the volatile session fields only after any SOAP call
 * they make has succeeded. All callbacks are posted to the main looper. getSessionSnapshot reports
 * those fields as they stand, while getSessionSnapshotAsync asks the device first.
 */
package uts.sdk.modules.lizhaoCastScreen

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.IOException
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * The device side of casting: DLNA/UPnP discovery (SSDP), AVTransport and RenderingControl
 * control (SOAP over HTTP). Callbacks run on the main looper; fail callbacks get a 90300xx code.
 */
object CastScreenNative {
    /** The SSDP group; the system properties lizhao.cast.ssdp.address and lizhao.cast.ssdp.port send the search elsewhere. */
    const val SSDP_ADDRESS = "239.255.255.250"
    const val SSDP_PORT = 1900
    /**
     * Sent as the ST header of the M-SEARCH, so only renderers of this device type are asked to
     * answer.
     */
    const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    /**
     * Matched against each serviceType in fetchDevice, and used as the SOAP namespace and as the
     * prefix of the SOAPAction header.
     */
    const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"

    /** A failed request: [code] is a 90300xx code when the failure decides it (else 0), [upnpCode] a SOAP fault's errorCode. */
    private class CastException(message: String, val code: Int = 0, val upnpCode: Int = 0) : Exception(message)

    /**
     * The id is the description's UDN, or its location when there is no UDN. A control URL is
     * absolute, or empty when the description lacks that service. playbackRates is null when the
     * supported speeds are unknown.
     */
    private class Device(val id: String, val name: String, val host: String, val location: String, val avTransportUrl: String,
                         val renderingUrl: String, val modelName: String, val manufacturer: String, val playbackRates: List<Double>?)

    /**
     * Runs scan loops and description fetches concurrently. The threads are daemons, so they never
     * keep the process alive.
     */
    private val worker = Executors.newCachedThreadPool { Thread(it, "lizhao-cast").apply { isDaemon = true } }
    /** Connect, disconnect and the commands run one at a time, so that they reach the device in the order they were given. */
    private val commands = Executors.newSingleThreadExecutor { Thread(it, "lizhao-cast-commands").apply { isDaemon = true } }
    /**
     * Keyed by device id and guarded by synchronized(this). Insertion order is kept, so device
     * lists follow discovery order. A device found again replaces its entry but keeps its place.
     */
    private val devices = LinkedHashMap<String, Device>()
    /**
     * Set only by connectDevice after the device answers. Commands capture it when they are
     * queued, not when they run.
     */
    @Volatile private var current: Device? = null
    /**
     * Generation counter: a scan keeps working only while its own token is still the current
     * value.
     */
    @Volatile private var scanToken = 0L
    /**
     * Non-null only while a search is running, which is how getSessionSnapshot reports
     * "discovering".
     */
    @Volatile private var scanSocket: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    // The session as the device last confirmed it
    @Volatile private var state = "idle"
    @Volatile private var currentTime = 0.0
    @Volatile private var duration = 0.0
    @Volatile private var volume = 0.0
    /**
     * Stays false until a volume has been read back from the device or set on it.
     */
    @Volatile private var volumeKnown = false
    @Volatile private var playbackRate = 1.0

    /**
     * Any earlier scan is stopped first. Returns false only when the socket cannot be opened, and
     * in that case no discoveryStart is sent.
     */
    fun startDiscovery(context: Context?, timeoutMs: Long, clearBeforeStart: Boolean, discoveryGeneration: Long, onDevice: (String) -> Unit, onState: (String) -> Unit, onError: (Number, String) -> Unit): Boolean {
        stopDiscovery()
        val socket = try {
            // The 200 ms receive timeout lets the scan loop recheck its token and deadline several
            // times a second. TTL 4 limits how far the search packets travel.
            MulticastSocket().apply { soTimeout = 200; timeToLive = 4 }
        } catch (e: IOException) {
            post { onError(9030004, "SSDP socket: ${e.message}") }
            return false
        }
        // The socket, lock and new token are installed in one locked step, so a concurrent
        // stopDiscovery (also synchronized on this object) either runs before the scan exists or
        // ends it.
        val token = synchronized(this) {
            if (clearBeforeStart) devices.clear()
            scanSocket = socket
            // Null when there is no context or no WifiManager; the search still proceeds without a
            // lock.
            multicastLock = acquireMulticastLock(context)
            ++scanToken
        }
        // Posted before the scan is queued. Main-looper posts run in order, so discoveryStart
        // always precedes this scan's device and stop events.
        post { onState(discoveryStateJson("discoveryStart", discoveryGeneration).toString()) }
        worker.execute { scan(socket, token, timeoutMs, discoveryGeneration, onDevice, onState, onError) }
        return true
    }

    /**
     * URL() checks only the syntax. A running SSDP scan is left alone, and this result is not
     * filtered by scanToken.
     */
    fun discoverDeviceByDescriptionUrl(descriptionUrl: String, clearBeforeStart: Boolean, discoveryGeneration: Long, onDevice: (String) -> Unit, onState: ((String) -> Unit)?, onError: (Number, String) -> Unit): Boolean {
        try {
            URL(descriptionUrl)
        } catch (e: IOException) {
            post { onError(9030004, "Description URL: ${e.message}") }
            return false
        }
        if (clearBeforeStart) synchronized(this) { devices.clear() }
        post { onState?.invoke(discoveryStateJson("discoveryStart", discoveryGeneration).toString()) }
        worker.execute {
            try {
                // addDevice stores the device before the JSON is posted, so
                // getDiscoveredDevicesJson already includes it when onDevice runs.
                val json = addDevice(fetchDevice(descriptionUrl))
                post {
                    onDevice(json)
                    onState?.invoke(discoveryStateJson("discoveryStop", discoveryGeneration).put("stopped", true).toString())
                }
            } catch (e: Exception) {
                post { onError(9030004, e.message ?: e.toString()) }
            }
        }
        return true
    }

    /**
     * The token bump makes a running scan exit at its next check and drops its pending onDevice
     * posts. Closing the socket makes a blocked receive throw, and scan then stays silent because
     * its token is stale. Neither discoveryStop nor an error is emitted.
     */
    @Synchronized
    fun stopDiscovery(): Boolean {
        scanToken++
        endScan()
        return true
    }

    @Synchronized
    fun getDiscoveredDevicesJson(): String = JSONArray(devices.values.map { deviceJson(it) }).toString()

    /**
     * Only ids present in devices can be connected. GetTransportInfo serves as a reachability
     * probe, and its reply is ignored.
     */
    fun connectDevice(deviceId: String, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean {
        val device = synchronized(this) { devices[deviceId] }
        if (device == null) {
            post { onError(9030005, "No discovered device has the id $deviceId") }
            return false
        }
        commands.execute {
            try {
                // The device must answer before it becomes the current one
                soap(device.avTransportUrl, AV_TRANSPORT, "GetTransportInfo", "")
                // The session fields are reset together with the switch, so no position or volume
                // carries over from a previous device.
                current = device
                state = "connected"
                currentTime = 0.0
                duration = 0.0
                volume = 0.0
                volumeKnown = false
                playbackRate = 1.0
                val json = deviceJson(device).toString()
                post { onSuccess(json) }
            } catch (e: Exception) {
                post { onError(9030006, "${device.name}: ${e.message}") }
            }
        }
        return true
    }

    /**
     * The device is captured at call time. For example, if a connect to B is queued but has not
     * run yet, this captures A; B then becomes current, and the identity check below leaves B
     * connected. If Stop fails, the error is posted and the session is not cleared.
     */
    fun disconnectDevice(stopRemote: Boolean, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean {
        val device = current
        commands.execute {
            try {
                if (stopRemote && device != null) soap(device.avTransportUrl, AV_TRANSPORT, "Stop", "")
                if (current === device) {
                    current = null
                    state = "idle"
                    currentTime = 0.0
                    duration = 0.0
                    volumeKnown = false
                    volume = 0.0
                    playbackRate = 1.0
                }
                post { onSuccess("{\"disconnected\":true}") }
            } catch (e: Exception) {
                post { onError(9030009, e.message ?: e.toString()) }
            }
        }
        return true
    }

    fun startCast(mediaJson: String, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean {
        val media = try {
            JSONObject(mediaJson)
        } catch (e: Exception) {
            post { onError(9030007, "Media: ${e.message}") }
            return false
        }
        // mediaKind decides the DIDL class, whether a start position is applied ("image" skips
        // it), and whether a MIME refusal gets its own code ("audio").
        val kind = media.optString("mediaKind")
        val preferredTrackId = media.optString("preferredTextTrackId")
        val tracks = media.optJSONArray("textTracks") ?: JSONArray()
        // With a preferredTextTrackId the track with that id is chosen; otherwise the first with
        // isDefault true. For example, tracks [{id:"a", isDefault:true}] and no preferred id pick
        // "a".
        val track = (0 until tracks.length()).mapNotNull { tracks.optJSONObject(it) }
            .firstOrNull { if (preferredTrackId.isNotEmpty()) it.optString("id") == preferredTrackId else it.optBoolean("isDefault") }
        // A failed track is one where the preferred id was not found, or the chosen url does not
        // start with "http" (which also admits "https").
        val trackFailed = (preferredTrackId.isNotEmpty() && track == null) || (track != null && !track.optString("url").startsWith("http"))
        // Only the "fail-cast" policy rejects the cast, before any device call. Otherwise the
        // media is cast with no caption.
        if (trackFailed && media.optString("textTrackFailurePolicy") == "fail-cast") {
            post { onError(9030012, "Text track ${preferredTrackId.ifEmpty { track?.optString("id").orEmpty() }} has no http(s) url") }
            return false
        }
        // Failures report 9030008 unless a CastException carries its own code.
        return command(9030008, onSuccess, onError) { device ->
            try {
                // The whole DIDL document is escaped once more because it travels as the text of
                // the CurrentURIMetaData argument.
                soap(device.avTransportUrl, AV_TRANSPORT, "SetAVTransportURI",
                    "<CurrentURI>${esc(media.optString("url"))}</CurrentURI><CurrentURIMetaData>${esc(didl(media, if (trackFailed) null else track))}</CurrentURIMetaData>")
            } catch (e: CastException) {
                // 714: the receiver refuses the MIME type
                throw if (e.upnpCode == 714 && kind == "audio") CastException(e.message.orEmpty(), 9030011) else e
            }
            // Play always starts at speed 1, and playbackRate is reset to match, whatever rate was
            // set before.
            soap(device.avTransportUrl, AV_TRANSPORT, "Play", "<Speed>1</Speed>")
            state = "casting"
            playbackRate = 1.0
            // The duration comes from the media JSON until getSessionSnapshotAsync reads a
            // positive TrackDuration from the device.
            duration = media.optDouble("duration", 0.0)
            currentTime = 0.0
            val start = media.optDouble("startPosition", 0.0)
            // A start position the receiver refuses leaves the media playing from the beginning
            if (start > 0 && kind != "image" && runCatching { seek(device, start) }.isSuccess) currentTime = start
            JSONObject().put("started", true).put("currentTime", currentTime).put("duration", duration).toString()
        }
    }

    /**
     * state becomes "paused" only after the device accepts Pause. A refusal leaves state unchanged
     * and reports 9030009.
     */
    fun pauseCast(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        soap(device.avTransportUrl, AV_TRANSPORT, "Pause", "")
        state = "paused"
        "{\"paused\":true}"
    }

    /**
     * Resumes at the stored rate. For example, a rate of 1.5 is sent as Speed "3/2".
     */
    fun resumeCast(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        soap(device.avTransportUrl, AV_TRANSPORT, "Play", "<Speed>${speedText(playbackRate)}</Speed>")
        state = "casting"
        "{\"resumed\":true}"
    }

    /**
     * currentTime takes the exact position, though the device receives it rounded to whole seconds
     * by timeText.
     */
    fun seekCast(position: Double, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        seek(device, position)
        currentTime = position
        JSONObject().put("currentTime", position).toString()
    }

    /**
     * Only a successful Stop resets the position. The device stays current, so later commands
     * still reach it.
     */
    fun stopCast(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        soap(device.avTransportUrl, AV_TRANSPORT, "Stop", "")
        state = "stopped"
        currentTime = 0.0
        "{\"stopped\":true}"
    }

    /** Plays at [rate] while casting; when paused or stopped the rate is kept for the next Play. */
    fun setPlaybackRate(rate: Double, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        if (state == "casting") soap(device.avTransportUrl, AV_TRANSPORT, "Play", "<Speed>${speedText(rate)}</Speed>")
        // Assigned after the Play call, so a refused speed leaves the previous rate in place.
        playbackRate = rate
        JSONObject().put("playbackRate", rate).toString()
    }

    fun setVolume(volume: Double, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        val desired = (volume.coerceIn(0.0, 1.0) * 100).roundToLong()
        soap(device.renderingUrl, RENDERING_CONTROL, "SetVolume", "<Channel>Master</Channel><DesiredVolume>$desired</DesiredVolume>")
        // A device that doesn't read it back has still confirmed the level it was set to
        val confirmed = runCatching { readVolume(device) }.getOrElse { volumeKnown = true; this.volume = desired / 100.0; this.volume }
        JSONObject().put("volume", confirmed).toString()
    }

    fun synchronizeVolume(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean {
        // Returns false without any callback both when nothing is connected and when the device
        // lacks RenderingControl. No 9030005 error is posted here.
        if (current?.renderingUrl.isNullOrEmpty()) return false
        return command(9030009, onSuccess, onError) { device -> JSONObject().put("volumeKnown", true).put("volume", readVolume(device)).toString() }
    }

    /**
     * Answers from local fields without contacting the device. When the device is null, the
     * currentDevice key is omitted, because org.json's put with a null value removes the key.
     */
    fun getSessionSnapshot(): String {
        val device = current
        return JSONObject().put("state", if (device != null) state else if (scanSocket != null) "discovering" else "idle")
            .put("connected", device != null).put("currentTime", currentTime).put("duration", duration)
            .put("volumeKnown", volumeKnown).put("volume", volume).put("playbackRate", playbackRate)
            .put("currentDevice", device?.let { deviceJson(it) }).toString()
    }

    fun getSessionSnapshotLite(): String = getSessionSnapshot()

    /** Asks the device for its position, transport state and (when it has RenderingControl) volume. */
    fun getSessionSnapshotAsync(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = command(9030009, onSuccess, onError) { device ->
        val position = soap(device.avTransportUrl, AV_TRANSPORT, "GetPositionInfo", "")
        val transport = soap(device.avTransportUrl, AV_TRANSPORT, "GetTransportInfo", "")
        // For example, "0:01:30" becomes 90.0. "NOT_IMPLEMENTED" gives null, which keeps the old
        // currentTime and reports positionSupported false.
        val relTime = parseTime(position["RelTime"])
        if (relTime != null) currentTime = relTime
        // A zero or unreadable TrackDuration keeps the duration already known.
        parseTime(position["TrackDuration"])?.takeIf { it > 0 }?.let { duration = it }
        // The device's speed is adopted only while casting, so a rate kept for the next Play while
        // paused or stopped is not overwritten.
        parseRate(transport["CurrentSpeed"])?.takeIf { it > 0 && state == "casting" }?.let { playbackRate = it }
        // A volume read failure is ignored, and volume and volumeKnown keep their last values.
        if (device.renderingUrl.isNotEmpty()) runCatching { readVolume(device) }
        JSONObject().put("positionSupported", relTime != null).put("currentTime", currentTime).put("duration", duration)
            .put("transportState", transport["CurrentTransportState"].orEmpty()).put("playbackRate", playbackRate)
            .put("volumeKnown", volumeKnown).put("volume", volume).put("state", state).toString()
    }

    // Discovery

    private fun scan(socket: MulticastSocket, token: Long, timeoutMs: Long, generation: Long, onDevice: (String) -> Unit, onState: (String) -> Unit, onError: (Number, String) -> Unit) {
        // Description fetches run in parallel with the receive loop and are awaited before
        // discoveryStop is reported.
        val fetches = ArrayList<Future<*>>()
        try {
            // System properties can redirect the search to another group or port.
            val group = InetAddress.getByName(System.getProperty("lizhao.cast.ssdp.address", SSDP_ADDRESS))
            val port = System.getProperty("lizhao.cast.ssdp.port")?.toIntOrNull() ?: SSDP_PORT
            // MX 3 lets responders delay their replies by up to 3 seconds, as SSDP allows.
            val request = ("M-SEARCH * HTTP/1.1\r\nHOST: ${group.hostAddress}:$port\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: $MEDIA_RENDERER\r\n\r\n").toByteArray()
            val started = System.currentTimeMillis()
            val seen = HashSet<String>()
            val buffer = ByteArray(4096)
            var sent = 0
            // Ends when the deadline passes or the token changes, whichever comes first.
            while (token == scanToken && System.currentTimeMillis() < started + timeoutMs) {
                // The search is sent three times, at 0, 1/4 and 1/2 of the timeout, as UDP may drop it
                if (sent < 3 && System.currentTimeMillis() >= started + sent * timeoutMs / 4) {
                    socket.send(DatagramPacket(request, request.size, group, port))
                    sent++
                }
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                // substringAfter(':') splits at the first colon only, so the port colon inside the
                // URL survives.
                val location = String(packet.data, 0, packet.length).lines()
                    .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }?.substringAfter(':')?.trim()
                // seen keeps each location from being fetched twice within this scan.
                if (location != null && seen.add(location)) fetches += worker.submit {
                    // A device whose description can't be read is left out
                    val json = runCatching { addDevice(fetchDevice(location)) }.getOrNull()
                    // The token is rechecked on the main thread at delivery time. A stopped or
                    // replaced scan drops the callback, though addDevice has already stored the
                    // device.
                    if (json != null) post { if (token == scanToken) onDevice(json) }
                }
            }
        } catch (e: Exception) {
            // The error is reported only when this scan still owns the socket. After stopDiscovery
            // closes it, the resulting exception is silent.
            if (synchronized(this) { token == scanToken && endScan() }) post { onError(9030004, "SSDP: ${e.message}") }
            return
        }
        // Each outstanding fetch gets up to 5 seconds. Timeouts and failures are ignored so that
        // the stop event still goes out.
        fetches.forEach { runCatching { it.get(5, TimeUnit.SECONDS) } }
        // Counts every stored device, including ones kept from earlier scans when the list was not
        // cleared.
        val count = synchronized(this) { devices.size }
        if (synchronized(this) { token == scanToken && endScan() }) {
            post { onState(discoveryStateJson("discoveryStop", generation).put("stopped", true).put("reason", "timeout").put("deviceCount", count).toString()) }
        }
    }

    /** Closes the search socket and releases the multicast lock; true if a search was running. */
    private fun endScan(): Boolean {
        // Callers hold the object lock. Returns false when another path has already ended the
        // search, which keeps discoveryStop or the error from being sent twice.
        val socket = scanSocket ?: return false
        socket.close()
        scanSocket = null
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
        multicastLock = null
        return true
    }

    /**
     * With reference counting off, the single release in endScan frees the lock however often it
     * was acquired. Any failure yields null.
     */
    private fun acquireMulticastLock(context: Context?): WifiManager.MulticastLock? = try {
        (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("lizhao-cast-screen")?.apply { setReferenceCounted(false); acquire() }
    } catch (e: Exception) {
        null
    }

    private fun discoveryStateJson(event: String, generation: Long) = JSONObject().put("event", event).put("discoveryGeneration", generation)

    /** Reads a device description and the AVTransport SCPD's play speeds. */
    private fun fetchDevice(location: String): Device {
        val root = parseXml(httpGet(location))
        // A relative URLBase is resolved against the description location. With no URLBase,
        // relative control URLs resolve against the description's own URL.
        val base = URL(URL(location), text(root, "URLBase").ifEmpty { location })
        fun resolve(url: String) = if (url.isEmpty()) "" else URL(base, url).toString()
        var avTransport = ""
        var rendering = ""
        var scpd = ""
        // Services are matched anywhere in the tree, embedded devices included. For a service type
        // that appears more than once, the last one wins.
        for (service in elements(root, "service")) {
            when (text(service, "serviceType")) {
                AV_TRANSPORT -> {
                    avTransport = resolve(text(service, "controlURL"))
                    scpd = resolve(text(service, "SCPDURL"))
                }
                RENDERING_CONTROL -> rendering = resolve(text(service, "controlURL"))
            }
        }
        // Without a TransportPlaySpeed list the rates stay unknown
        val rates = if (scpd.isEmpty()) null else runCatching {
            elements(parseXml(httpGet(scpd)), "stateVariable").firstOrNull { text(it, "name") == "TransportPlaySpeed" }
                ?.let { variable -> elements(variable, "allowedValue").mapNotNull { parseRate(it.textContent) }.filter { it > 0 }.distinct() }
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        // text() takes the first matching element in document order, so UDN, friendlyName,
        // modelName and manufacturer come from the first occurrence in the tree.
        return Device(text(root, "UDN").ifEmpty { location }, text(root, "friendlyName"), URL(location).host, location, avTransport,
            rendering, text(root, "modelName"), text(root, "manufacturer"), rates)
    }

    /**
     * Synchronized on the same object as devices, so it is safe to call from fetch threads.
     */
    private fun addDevice(device: Device): String {
        synchronized(this) { devices[device.id] = device }
        return deviceJson(device).toString()
    }

    /**
     * An empty name is omitted from the JSON, since put with a null value removes the key.
     */
    private fun deviceJson(device: Device): JSONObject = JSONObject().put("id", device.id).put("name", device.name.ifEmpty { null })
        .put("host", device.host).put("location", device.location).put("avTransportControlUrl", device.avTransportUrl)
        .put("renderingControlUrl", device.renderingUrl).put("modelName", device.modelName).put("manufacturer", device.manufacturer)
        .put("connected", current?.id == device.id).apply {
            device.playbackRates?.let { rates ->
                put("supportedPlaybackRates", JSONArray(rates))
                // "supported" means the list holds at least one speed other than 1.0. For example,
                // [1.0] gives "unsupported".
                put("playbackRateSupport", if (rates.any { it != 1.0 }) "supported" else "unsupported")
            }
        }

    // Control

    /** Runs [work] on the current device off the main thread; its result or a failure with [code] is posted to main. */
    private fun command(code: Int, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit, work: (Device) -> String): Boolean {
        // The device is captured at queue time, so a command queued before a disconnect or
        // reconnect still goes to that device.
        val device = current
        if (device == null) {
            post { onError(9030005, "No device is connected") }
            return false
        }
        commands.execute {
            try {
                val result = work(device)
                post { onSuccess(result) }
            } catch (e: Exception) {
                // A CastException carrying its own code overrides the default. For example, an
                // audio MIME refusal in startCast reports 9030011 instead of 9030008.
                post { onError(if (e is CastException && e.code != 0) e.code else code, e.message ?: e.toString()) }
            }
        }
        return true
    }

    /**
     * Always seeks by relative time, rounded to whole seconds.
     */
    private fun seek(device: Device, position: Double) =
        soap(device.avTransportUrl, AV_TRANSPORT, "Seek", "<Unit>REL_TIME</Unit><Target>${timeText(position)}</Target>")

    /**
     * Reads CurrentVolume on a 0–100 scale and stores it as a fraction: 37 gives 0.37, and values
     * above 100 clamp to 1.0. It also sets volumeKnown, so callers get the stored state as a side
     * effect.
     */
    private fun readVolume(device: Device): Double {
        val level = soap(device.renderingUrl, RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>")["CurrentVolume"]?.trim()?.toDoubleOrNull()
            ?: throw CastException("GetVolume: no CurrentVolume")
        volume = (level / 100).coerceIn(0.0, 1.0)
        volumeKnown = true
        return volume
    }

    private fun didl(media: JSONObject, track: JSONObject?): String {
        // Escaped here, and the whole document is escaped again by startCast, matching its double
        // embedding.
        val url = esc(media.optString("url"))
        // Any kind other than audio or image is announced as video.
        val upnpClass = when (media.optString("mediaKind")) {
            "audio" -> "object.item.audioItem.musicTrack"
            "image" -> "object.item.imageItem.photo"
            else -> "object.item.videoItem"
        }
        val duration = media.optDouble("duration", 0.0)
        val poster = media.optString("poster")
        // A caption is added only for an accepted track, with its format defaulting to "srt".
        // mimeType defaults to video/mp4 even for audio or image, and the duration attribute is
        // present only when positive.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"http://www.sec.co.kr/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${esc(media.optString("title"))}</dc:title><upnp:class>$upnpClass</upnp:class>" +
            (if (poster.isNotEmpty()) "<upnp:albumArtURI>${esc(poster)}</upnp:albumArtURI>" else "") +
            (if (track != null) "<sec:CaptionInfoEx sec:type=\"${esc(track.optString("format").ifEmpty { "srt" })}\">${esc(track.optString("url"))}</sec:CaptionInfoEx>" else "") +
            "<res protocolInfo=\"http-get:*:${esc(media.optString("mimeType").ifEmpty { "video/mp4" })}:*\"" +
            (if (duration > 0) " duration=\"${timeText(duration)}\"" else "") + ">$url</res></item></DIDL-Lite>"
    }

    // SOAP, HTTP and XML

    /** Sends a UPnP action with InstanceID 0 and returns the reply's values by element name; a fault or HTTP error throws. */
    private fun soap(url: String, service: String, action: String, args: String): Map<String, String> {
        // Fails before any network access when the device lacks that service.
        if (url.isEmpty()) throw CastException("$action: the device has no control URL for $service")
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$service\"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        val connection = open(url)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            connection.setRequestProperty("SOAPAction", "\"$service#$action\"")
            // Writing the body opens the connection. responseCode then waits for the reply within
            // the 5 s read timeout.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            // errorStream can be null; an absent or unparsable body becomes an empty map.
            val reply = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
            val values = reply?.let { runCatching { leaves(parseXml(it)) }.getOrNull() }.orEmpty()
            // Any status other than 200, including other 2xx codes, is a failure.
            if (status != 200) {
                // A SOAP fault's errorCode leaf carries the UPnP error; without it the message
                // falls back to the HTTP status.
                val upnpCode = values["errorCode"]?.trim()?.toIntOrNull() ?: 0
                throw CastException("$action: " + if (upnpCode != 0) "UPnP error $upnpCode ${values["errorDescription"].orEmpty()}".trim() else "HTTP $status", upnpCode = upnpCode)
            }
            return values
        } catch (e: IOException) {
            // Network failures carry code 0, so command reports its own default code for them.
            throw CastException("$action: ${e.message ?: e}")
        } finally {
            connection.disconnect()
        }
    }

    private fun httpGet(url: String): ByteArray {
        val connection = open(url)
        try {
            // Only status 200 is accepted for descriptions and SCPDs.
            if (connection.responseCode != 200) throw IOException("GET $url: HTTP ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * 3 s to connect and 5 s per read bound every device call, so one silent device stalls the
     * command queue for at most that long per request.
     */
    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 3000; readTimeout = 5000 }

    /**
     * The factory is not namespace-aware by default, so tag names keep their prefixes, which is
     * why elements() and leaves() strip them.
     */
    private fun parseXml(bytes: ByteArray): Element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bytes.inputStream()).documentElement

    /** Descendant elements of [root] named [name], prefix aside, in document order. */
    private fun elements(root: Element, name: String): List<Element> {
        // getElementsByTagName("*") returns descendants only, never root itself.
        val all = root.getElementsByTagName("*")
        return (0 until all.length).map { all.item(it) as Element }.filter { it.tagName.substringAfter(':') == name }
    }

    private fun text(root: Element, name: String) = elements(root, name).firstOrNull()?.textContent?.trim().orEmpty()

    private fun leaves(root: Element): Map<String, String> {
        val all = root.getElementsByTagName("*")
        // Only elements with no child elements are kept, and a repeated name keeps its last value.
        // For example, a reply's CurrentVolume or a fault's errorCode is keyed by its bare name.
        return (0 until all.length).map { all.item(it) as Element }.filter { it.getElementsByTagName("*").length == 0 }
            .associate { it.tagName.substringAfter(':') to it.textContent }
    }

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped
     * again.
     */
    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun post(block: () -> Unit) {
        // Callbacks run on the main thread in the order they were posted.
        Handler(Looper.getMainLooper()).post(block)
    }

    // Time and speed text

    /** Seconds as UPnP time, H:MM:SS. */
    private fun timeText(seconds: Double): String {
        // Rounds to whole seconds: 3725.6 becomes 3726, giving "1:02:06". Negative, NaN or
        // infinite values give "0:00:00".
        val total = if (seconds.isFinite() && seconds > 0) seconds.roundToLong() else 0L
        return String.format("%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
    }

    /** UPnP time (H+:MM:SS[.F]) in seconds; null for NOT_IMPLEMENTED or anything else. */
    private fun parseTime(text: String?): Double? {
        // For example, "1:02:03.5" gives 3723.5. Anything without exactly three parts gives null.
        val parts = text?.trim()?.split(':')?.takeIf { it.size == 3 } ?: return null
        val hours = parts[0].toLongOrNull() ?: return null
        val minutes = parts[1].toLongOrNull() ?: return null
        val seconds = parts[2].toDoubleOrNull() ?: return null
        return hours * 3600.0 + minutes * 60 + seconds
    }

    /** A play speed as UPnP writes it: "2", "1/2", "3/2". */
    private fun speedText(rate: Double): String {
        // The smallest denominator from 1 to 8 that makes the numerator whole wins: 1.5 gives
        // "3/2", 0.5 gives "1/2", 2.0 gives "2". A rate such as 0.3 has none and falls back to
        // "0.3".
        for (denominator in 1..8) {
            val numerator = rate * denominator
            if (abs(numerator - numerator.roundToLong()) < 1e-6) {
                return if (denominator == 1) "${numerator.roundToLong()}" else "${numerator.roundToLong()}/$denominator"
            }
        }
        return rate.toString()
    }

    private fun parseRate(text: String?): Double? {
        val parts = text?.trim()?.split('/') ?: return null
        val numerator = parts[0].toDoubleOrNull() ?: return null
        // For example, "3/2" gives 1.5. "1/0" gives null, and "1/2/3" gives null because the size
        // check below rejects three parts.
        val denominator = if (parts.size == 2) parts[1].toDoubleOrNull() ?: return null else 1.0
        return if (parts.size <= 2 && denominator != 0.0) numerator / denominator else null
    }

    // Built-in panel: the panel itself is CastPanelView.
    fun showCastPanel(activity: Activity, panelOptionsJson: String, devicesJson: String, onAction: (String) -> Unit, onShown: (String) -> Unit, onError: (Number, String) -> Unit): Boolean =
        CastPanelView.show(activity, panelOptionsJson, devicesJson, onAction, onShown, onError)

    fun hideCastPanel() = CastPanelView.hide()

    fun refreshCastPanel(panelOptionsJson: String, devicesJson: String) = CastPanelView.refresh(panelOptionsJson, devicesJson)

    fun refreshCastPanelProgress(currentTime: Double, duration: Double) = CastPanelView.progress(currentTime, duration)

    fun refreshCastPanelVolume(volumeText: String) = CastPanelView.volume(volumeText)

    fun refreshCastPanelPlaybackState(stateText: String, buttonText: String) = CastPanelView.playbackState(stateText, buttonText)

    fun refreshMinimalCastPanelDiscovery(panelOptionsJson: String, devicesJson: String): Boolean = CastPanelView.minimalDiscovery(panelOptionsJson, devicesJson)

    fun refreshMinimalCastPanelDeviceState(panelOptionsJson: String, devicesJson: String, phase: String, targetDeviceId: String, message: String): Boolean =
        CastPanelView.minimalDeviceState(panelOptionsJson, devicesJson, phase, targetDeviceId, message)

    fun refreshMinimalCastPanelEpisodeState(panelOptionsJson: String, phase: String, targetIndex: Double, message: String): Boolean =
        CastPanelView.minimalEpisodeState(panelOptionsJson, phase, targetIndex, message)

    /** Time label: MM:SS, or H:MM:SS from one hour on; negative or not finite counts as 0. */
    fun formatTime(seconds: Double): String {
        // Truncates rather than rounding as timeText does: 59.9 shows "00:59", and 3600 shows
        // "1:00:00".
        val total = if (seconds.isFinite() && seconds > 0) seconds.toLong() else 0L
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }

    fun minimalPanelTimeText(seconds: Double): String = formatTime(seconds)

    fun emitPanelSeekAction(onAction: (String) -> Unit, position: Double, duration: Double) {
        // Runs on the caller's thread, not posted. The doubles appear in Kotlin's form, for
        // example 12.0.
        onAction("{\"action\":\"seekTo\",\"position\":$position,\"duration\":$duration}")
    }
}
