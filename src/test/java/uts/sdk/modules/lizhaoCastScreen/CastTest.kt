/*
 * Exercises a DLNA casting module's script-facing functions under Robolectric, against an
 * in-process DlnaRenderer that answers on its own threads. The module keeps its state in top-level
 * variables, so reset() builds a host activity, clears them by hand and registers a wildcard
 * listener that appends every emitted event to events. stopRenderer() ends discovery and stops any
 * renderer afterwards. Asynchronous calls answer through UTSCallback success and fail options:
 * keep() records the first argument, and until() pumps the main looper until such a record, or
 * another condition, appears. Session tests begin with connected(), which finds the renderer by
 * its description URL and connects to it.
 */
package uts.sdk.modules.lizhaoCastScreen

import android.os.Looper
import dlna.DlnaRenderer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CastTest {
    /**
     * Filled in emission order by the "*" listener that reset() registers; names() maps it to
     * event names, and tests clear it to look only at later events.
     */
    private val events = mutableListOf<CastEvent>()
    private val all = UTSCallback { events.add(it[0] as CastEvent) }

    private fun results() = mutableListOf<Any?>()
    /**
     * Stores the callback's first argument, or null when it is called with none, so a non-empty
     * list shows that the callback ran even without a payload.
     */
    private fun keep(into: MutableList<Any?>) = UTSCallback { into.add(it.getOrNull(0)) }
    private fun names() = events.map { it.name }
    /**
     * The renderer a test started, kept so stopRenderer() can stop it even when an assertion
     * failed first; null when the test started none.
     */
    private var tv: DlnaRenderer? = null

    /** Runs the main looper until the condition holds (the renderer answers on other threads). */
    private fun until(step: Duration = Duration.ZERO, condition: () -> Boolean) {
        // Wall-clock deadline of 10 s; once past it, check() throws IllegalStateException("timed
        // out"), so a test fails instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // With the default zero step this only runs tasks already due; a positive step also
            // moves the looper's simulated clock forward, which the position test uses in 100 ms
            // steps before currentTimeValue passes 12. The sleep then gives the renderer threads
            // real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    /** Starts a renderer, finds it by its description URL and connects to it. */
    private fun connected(): DlnaRenderer {
        val renderer = DlnaRenderer().start().also { tv = it }
        // Discovery is given the renderer's description URL directly; finding a renderer by SSDP
        // search is covered by its own test.
        startDiscoveryByJs(StartDiscoveryOptionsJSONObject().apply { manualDeviceDescriptionUrl = renderer.location })
        until { devices.size == 1 }
        val ok = results()
        // The renderer's UDN is used as the device id, as the SSDP and connect tests also assert.
        connectDeviceByJs(ConnectDeviceOptionsJSONObject().apply { deviceId = renderer.udn; success = keep(ok) })
        // Waits for the volume as well as success, because callers read volumeValue straight away,
        // for example expecting 0.3 right after connecting.
        until { ok.isNotEmpty() && volumeKnownValue }
        return renderer
    }

    /**
     * Passes one list as both success and fail, waits for whichever answers first and returns its
     * argument; callers tell the outcome by its type, a CastFail or a UTSJSONObject.
     */
    private fun act(start: (UTSCallback, UTSCallback) -> Unit): Any? {
        val out = results()
        start(keep(out), keep(out))
        until { out.isNotEmpty() }
        return out[0]
    }

    @Before
    fun reset() {
        // A fresh host activity per test; the module-level variables below are not tied to it, so
        // they are reset by hand.
        Robolectric.buildActivity(HostActivity::class.java).setup()
        eventMap = Map(); recentEvents = UTSArray(); devices = UTSArray(); currentDevice = null; currentMedia = null
        lastError = null; stateValue = "idle"; activePanelOptions = null; platformEventHandler = null; durationValue = 0; currentTimeValue = 0
        // Every emit reaches this wildcard listener, which is what events and names() rely on.
        onCastEventByJs("*", all)
    }

    @After
    fun stopRenderer() {
        // Null options are accepted here; this ends any discovery a test left running before its
        // renderer is stopped.
        stopDiscoveryByJs(null)
        tv?.stop()
    }

    private fun media(url: String, resumeKey: String? = null, duration: Number? = null) =
        CastMediaSource(url = url, resumeKey = resumeKey, duration = duration, title = "Clip")

    @Test
    fun initEmitsReadyAndReportsCapabilities() {
        val ok = results()
        // Both the ready event and the success callback arrive before the call returns, since the
        // assertions below read them without until().
        initCastByJs(InitCastOptionsJSONObject().apply { debug = true; success = keep(ok) })
        assertEquals(listOf("ready"), names())
        assertTrue((events[0].payload as CastCapabilities).supported)
        assertEquals(true, (ok[0] as UTSJSONObject)["initialized"])
        assertTrue(initialized)
        val caps = results()
        // The capabilities getter returns a positive number and calls success synchronously.
        assertTrue(getCastCapabilitiesByJs(GetCastCapabilitiesOptionsJSONObject().apply { success = keep(caps) }) > 0)
        assertEquals("android-dlna-upnp-native", (caps[0] as CastCapabilities).adapter)
    }

    @Test
    fun eventsFanOutToNamedThenWildcardAndOffRemovesThem() {
        val order = mutableListOf<String>()
        val named = UTSCallback { order.add("named:" + (it[0] as CastEvent).name) }
        // Removes reset()'s recorder so only the listeners registered below write to order.
        offCastEventByJs("*", all)
        onCastEventByJs("*", UTSCallback { order.add("*:" + (it[0] as CastEvent).name) })
        onCastEventByJs("ready", named)
        // Registering the same callback twice keeps both, so "named:ready" appears twice; delivery
        // runs named listeners in registration order, then "*" listeners, then the platform
        // handler.
        onCastEventByJs("ready", named)
        registerCastPlatformEventHandlerByAndroidByJs(UTSCallback { order.add("platform:" + (it[0] as CastEvent).name) })
        emit("ready", null)
        assertEquals(listOf("named:ready", "named:ready", "*:ready", "platform:ready"), order)
        // The platform handler is unregistered by clearing the variable directly.
        platformEventHandler = null
        order.clear()
        // One off call with the callback removes both its registrations, so the next emit reaches
        // only the "*" listener; offCastEventByJs("*", null) then drops every "*" listener and the
        // last emit is heard by none.
        offCastEventByJs("ready", named)
        emit("ready", null)
        offCastEventByJs("*", null)
        emit("ready", null)
        assertEquals(listOf("*:ready"), order)
        // recentEvents holds the newest event first.
        assertEquals("ready", recentEvents[0].name)
        // After 100 progress events the log is capped at 80 and keeps the newest, so index 0 holds
        // payload 99, the last emitted.
        repeat(100) { emit("progress", it) }
        assertEquals(80, recentEvents.size)
        assertEquals(99, recentEvents[0].payload)
    }

    @Test
    fun mediaInspectionFlagsRisks() {
        fun inspect(m: CastMediaSource) = inspectCastMediaSourceByJs(InspectCastMediaSourceOptionsJSONObject().apply { this.media = m })!!
        // The LAN address, the .m3u8 playlist and the Authorization header give the three flags
        // below in that order, and the source is not castable.
        val risky = inspect(CastMediaSource(url = "http://192.168.1.5/movie.m3u8", headers = io.dcloud.uts._uO("Authorization" to "Bearer x")))
        assertFalse(risky.castable)
        assertTrue(risky.lanAddress && risky.authSuspected && risky.drmSuspected)
        assertEquals(listOf("drm-or-streaming-risk", "auth-risk", "lan-url"), risky.riskFlags)
        val song = inspect(media("http://cdn.example/a.mp3"))
        assertTrue(song.castable && song.likelyAudio)
        assertEquals("audio", song.mediaKind)
        val local = inspect(media("file:///sdcard/a.mp4"))
        assertFalse(local.castable)
        assertTrue(local.localFile)
    }

    @Test
    fun failingPathsReportTheirCodes() {
        // No device is connected and initCast was never called; every call below fails
        // synchronously, so fails is read without until().
        val fails = results()
        startCastByJs(StartCastOptionsJSONObject().apply { this.media = media("http://127.0.0.1/a.mp4"); fail = keep(fails) })
        startCastByJs(StartCastOptionsJSONObject().apply { this.media = media("file:///a.mp4"); fail = keep(fails) })
        connectDeviceByJs(ConnectDeviceOptionsJSONObject().apply { deviceId = "uuid:nobody"; fail = keep(fails) })
        seekCastByJs(SeekCastOptionsJSONObject().apply { position = -1; fail = keep(fails) })
        setCastVolumeByJs(SetCastVolumeOptionsJSONObject().apply { volume = 1.5; fail = keep(fails) })
        pauseCastByJs(CastActionOptionsJSONObject().apply { fail = keep(fails) })
        setCastPlaybackRateByJs(SetCastPlaybackRateOptionsJSONObject().apply { rate = 0; fail = keep(fails) })
        assertEquals(listOf(9030005, 9030007, 9030005, 9030002, 9030002, 9030009, 9030002), fails.map { (it as CastFail).errCode })
        assertEquals("媒体地址不可投屏", (fails[1] as CastFailImpl).errMsg)
        assertEquals("acme-cast-screen", (fails[1] as CastFailImpl).errSubject)
        // After the failures the state is "error", lastError is the latest one (the rate failure),
        // and the only events emitted are "error".
        assertEquals("error", stateValue)
        assertEquals(9030002, lastError!!.errCode)
        assertTrue(names().all { it == "error" })
    }

    @Test
    fun progressIsClampedClearedNearTheEndAndResumed() {
        // 120 of a 100 s duration is clamped to the end and, being at the end, cleared, so reading
        // gives 0.
        saveCastProgress("ep1", 120, 100)
        assertEquals(0.0, readCastProgress("ep1", 100).toDouble(), 0.0)
        // Keys are trimmed, so " ep1 " overwrites "ep1"; reading with a 30 s duration clamps 42.5
        // to 30, and saving 0 clears the entry.
        saveCastProgress(" ep1 ", 42.5, 100)
        assertEquals(42.5, readCastProgress("ep1", 100).toDouble(), 0.0)
        assertEquals(30.0, readCastProgress("ep1", 30).toDouble(), 0.0)
        saveCastProgress("ep1", 0, 100)
        assertEquals(0.0, readCastProgress("ep1", 100).toDouble(), 0.0)
        saveCastProgress("ep2", 20, 100)
        // Progress of 20 saved under the resume key becomes the start position; an explicit 7
        // takes precedence, and rememberProgress false in the active panel options gives 0.
        assertEquals(20.0, resolveAndroidStartPosition(media("http://h/v.mp4", "ep2", 100)).toDouble(), 0.0)
        assertEquals(7.0, resolveAndroidStartPosition(media("http://h/v.mp4", "ep2", 100), 7).toDouble(), 0.0)
        activePanelOptions = CastPanelOptions(rememberProgress = false)
        assertEquals(0.0, resolveAndroidStartPosition(media("http://h/v.mp4", "ep2", 100)).toDouble(), 0.0)
    }

    @Test
    fun devicesMergeByLocationFirstKeepingTheFirstId() {
        // x and y share a location apart from a trailing slash, so they merge under x's id while y
        // fills in name, control URL and connected; z has no location, stays separate and gets the
        // default name.
        val merged = mergeDeviceList(io.dcloud.uts._uA(
            deviceFromJson("""{"id":"x","name":"A","location":"http://h/d","supportedPlaybackRates":[1,"2",0,2,-1],"playbackRateSupport":"supported"}""")!!,
            deviceFromJson("""{"id":"y","name":"B","location":"http://h/d/","avTransportControlUrl":"http://h/av","connected":"true"}""")!!,
            deviceFromJson("""{"id":"z","host":"h"}""")!!))
        assertEquals(listOf("x", "z"), merged.map { it.id })
        assertEquals("DLNA 投屏设备", merged[1].name)
        assertEquals("B", merged[0].name)
        assertEquals("http://h/av", merged[0].avTransportControlUrl)
        assertEquals(true, merged[0].connected)
        // Rates come from numbers or numeric strings, with 0 and the negative dropped and the
        // repeated 2 kept once; connected "true" became a boolean.
        assertEquals(listOf(1.0, 2.0), merged[0].supportedPlaybackRates!!.map { it.toDouble() })
        assertEquals("supported", merged[0].playbackRateSupport)
        // A JSON array is not a device object, so the parser returns null.
        assertNull(deviceFromJson("[1]"))
    }

    @Test
    fun ssdpDiscoveryFindsTheRendererUntilItsTimeoutAndStops() {
        val renderer = DlnaRenderer(name = "Living room").start().also { tv = it }
        // This test aims its SSDP search at the renderer's own port through this system property.
        System.setProperty("lizhao.cast.ssdp.port", renderer.ssdpPort.toString())
        val ok = results()
        // autoStartDiscovery starts a search from init itself; its 1500 ms timeout runs in real
        // time, hence until() on the discoveryStop event.
        initCastByJs(InitCastOptionsJSONObject().apply { autoStartDiscovery = true; discoveryTimeoutMs = 1500 })
        assertTrue(discovering)
        until { "discoveryStop" in names() }
        // First four distinct names: ready from init, then discoveryStart, deviceFound and
        // deviceListChange.
        assertEquals(listOf("ready", "discoveryStart", "deviceFound", "deviceListChange"), names().distinct().take(4))
        assertFalse(discovering)
        assertEquals("idle", stateValue)
        val listed = getDiscoveredDevicesByJs(null)!!
        assertEquals(listOf("Living room"), listed.map { it.name })
        assertEquals(renderer.udn, listed[0].id)
        // The rates the renderer advertises, 1, 2 and 0.5, are kept in that order.
        assertEquals(listOf(1.0, 2.0, 0.5), listed[0].supportedPlaybackRates!!.map { it.toDouble() })
        // With a 60 s timeout only the explicit stop below ends this search; the stop emits one
        // discoveryStop before returning and reports stopped.
        startDiscoveryByJs(StartDiscoveryOptionsJSONObject().apply { timeoutMs = 60000 })
        events.clear()
        stopDiscoveryByJs(CastActionOptionsJSONObject().apply { success = keep(ok) })
        assertEquals(listOf("discoveryStop"), names())
        assertFalse(discovering)
        assertEquals(true, (ok.last() as UTSJSONObject)["stopped"])
    }

    @Test
    fun connectByDescriptionUrlThenDisconnectStoppingTheRenderer() {
        // Connecting ends discovery, so discoveryStop shows up among the connect events; 0.3 is
        // the volume read from the renderer.
        val renderer = connected()
        assertEquals("connected", stateValue)
        assertEquals(renderer.udn, currentDevice!!.id)
        assertEquals(0.3, volumeValue.toDouble(), 1e-9)
        assertTrue(names().containsAll(listOf("discoveryStop", "connectStart", "connected")))
        // The loopback URL is accepted once a device is connected, and after success the renderer
        // is playing.
        act { ok, fail -> startCastByJs(StartCastOptionsJSONObject().apply { media = media("http://127.0.0.1/v.mp4"); success = ok; this.fail = fail }) }
        assertEquals("PLAYING", renderer.transportState())
        // stopRemote stops the renderer as well; the session then returns to idle with no current
        // device.
        val done = act { ok, fail -> disconnectDeviceByJs(DisconnectDeviceOptionsJSONObject().apply { stopRemote = true; success = ok; this.fail = fail }) }
        assertEquals(true, (done as UTSJSONObject)["disconnected"])
        assertEquals("STOPPED", renderer.transportState())
        assertEquals("idle", stateValue)
        assertNull(currentDevice)
        assertEquals("disconnected", names().last())
    }

    @Test
    fun castControlsDriveTheRendererAndProgressIsRememberedPerResumeKey() {
        val renderer = connected()
        // Progress saved under the resume key before starting becomes the start position, so the
        // renderer begins within 1 s of 40.
        saveCastProgress("ep-7", 40, 100)
        act { ok, fail -> startCastByJs(StartCastOptionsJSONObject().apply { media = media("http://127.0.0.1/ep7.mp4", "ep-7", 100); success = ok; this.fail = fail }) }
        assertEquals("http://127.0.0.1/ep7.mp4", renderer.uri)
        assertEquals(40.0, renderer.position(), 1.0)
        assertEquals("casting", stateValue)
        assertTrue(names().containsAll(listOf("castStart", "stateChange")))

        act { ok, fail -> pauseCastByJs(CastActionOptionsJSONObject().apply { success = ok; this.fail = fail }) }
        assertEquals("PAUSED_PLAYBACK", renderer.transportState())
        assertEquals("paused", stateValue)
        // A seek also stores its position as progress for the resume key, exactly 12.
        act { ok, fail -> seekCastByJs(SeekCastOptionsJSONObject().apply { position = 12; success = ok; this.fail = fail }) }
        assertEquals(12.0, renderer.position(), 0.5)
        assertEquals(12.0, readCastProgress("ep-7", 100).toDouble(), 0.0)
        act { ok, fail -> resumeCastByJs(CastActionOptionsJSONObject().apply { success = ok; this.fail = fail }) }
        assertEquals("PLAYING", renderer.transportState())

        val volume = act { ok, fail -> setCastVolumeByJs(SetCastVolumeOptionsJSONObject().apply { this.volume = 0.55; success = ok; this.fail = fail }) }
        // Volume goes to the renderer on a 0 to 100 scale, 0.55 becoming 55, while the reply keeps
        // 0.55.
        assertEquals(55, renderer.volume)
        assertEquals(0.55, ((volume as UTSJSONObject)["volume"] as Number).toDouble(), 1e-9)
        val rate = act { ok, fail -> setCastPlaybackRateByJs(SetCastPlaybackRateOptionsJSONObject().apply { this.rate = 2; success = ok; this.fail = fail }) }
        // Rate 2 reaches the renderer as the speed string "2".
        assertEquals("2", renderer.speed)
        assertEquals(2.0, ((rate as UTSJSONObject)["playbackRate"] as Number).toDouble(), 0.0)

        until(Duration.ofMillis(100)) { currentTimeValue.toDouble() > 12 }
        val state = results()
        assertTrue(getCastSessionStateByJs(GetCastSessionStateOptionsJSONObject().apply { success = keep(state) }) > 0)
        with(state[0] as CastSessionState) {
            assertEquals("casting", this.state)
            assertEquals(100.0, duration.toDouble(), 0.0)
            assertEquals(2.0, playbackRate.toDouble(), 0.0)
            assertEquals(renderer.udn, currentDevice!!.id)
        }

        act { ok, fail -> stopCastByJs(CastActionOptionsJSONObject().apply { success = ok; this.fail = fail }) }
        assertEquals("STOPPED", renderer.transportState())
        assertEquals("stopped", stateValue)
        // Stopping saves the latest position, now past the seek point of 12.
        assertTrue(readCastProgress("ep-7", 100).toDouble() > 12)
    }

    @Test
    fun volumeFollowsTheRendererAndUnknownVolumeStaysZero() {
        val renderer = connected()
        // Changed on the renderer directly; synchronizeVolumeByAndroid reads it back and emits
        // volumeChange, turning 70 into 0.7.
        renderer.volume = 70
        events.clear()
        synchronizeVolumeByAndroid()
        until { names().contains("volumeChange") }
        assertEquals(0.7, volumeValue.toDouble(), 1e-9)
        assertEquals(0.7, lastNonZeroVolumeValue.toDouble(), 1e-9)
        assertEquals("70%", panelVolumeText())
        // Setting 0 reaches the renderer, but lastNonZeroVolumeValue keeps 0.7.
        act { ok, fail -> setCastVolumeByJs(SetCastVolumeOptionsJSONObject().apply { volume = 0; success = ok; this.fail = fail }) }
        assertEquals(0, renderer.volume)
        assertEquals(0.7, lastNonZeroVolumeValue.toDouble(), 1e-9)
        // A newer request makes the earlier reply stale: it fails to its own caller and leaves the session alone.
        val stale = results()
        setCastVolumeByJs(SetCastVolumeOptionsJSONObject().apply { volume = 0.4; fail = keep(stale) })
        act { ok, fail -> setCastVolumeByJs(SetCastVolumeOptionsJSONObject().apply { volume = 0.5; success = ok; this.fail = fail }) }
        until { stale.isNotEmpty() }
        assertEquals(9030008, (stale[0] as CastFail).errCode)
        assertEquals("connected", stateValue)
        assertFalse("error" in names())
        // After the reset the volume is unknown and the panel text falls back to "--%".
        resetVolumeStateByAndroid()
        assertEquals("--%", panelVolumeText())
    }

    @Test
    fun commandsTheRendererRefusesOrCannotAnswerFailWithTheirCodes() {
        val renderer = connected()
        act { ok, fail -> startCastByJs(StartCastOptionsJSONObject().apply { media = media("http://127.0.0.1/v.mp4"); success = ok; this.fail = fail }) }
        // Rate 3 is not among the renderer's 1, 2 and 0.5 and is refused with 9030009; the local
        // rate and the renderer's speed stay at 1, and lastError is that same failure.
        val refused = act { ok, fail -> setCastPlaybackRateByJs(SetCastPlaybackRateOptionsJSONObject().apply { rate = 3; success = ok; this.fail = fail }) }
        assertEquals(9030009, (refused as CastFail).errCode)
        assertEquals(1.0, playbackRateValue.toDouble(), 0.0)
        assertEquals("1", renderer.speed)
        assertEquals(refused, lastError)
        // With the renderer stopped the pause cannot be delivered; it fails with the same code,
        // puts the session into "error" and emits "error" last.
        renderer.stop()
        val unreachable = act { ok, fail -> pauseCastByJs(CastActionOptionsJSONObject().apply { success = ok; this.fail = fail }) }
        assertEquals(9030009, (unreachable as CastFail).errCode)
        assertEquals("error", stateValue)
        assertEquals("error", names().last())
    }

    @Test
    fun diagnosticsAndSupportBundleDescribeTheSession() {
        connected()
        // includeDevices adds the device list, and without options the list is empty; no media has
        // been started, so playbackAvailable is false.
        val diagnostics = getCastDiagnosticsByJs(GetCastDiagnosticsOptionsJSONObject().apply { includeDevices = true })!!
        assertEquals(1, diagnostics.deviceCount)
        assertEquals(1, diagnostics.devices.size)
        assertTrue(diagnostics.deviceAvailable)
        assertFalse(diagnostics.playbackAvailable)
        assertEquals("connected", diagnostics.state)
        assertEquals(0, getCastDiagnosticsByJs(null)!!.devices.size)
        // maxEvents 2 keeps the two newest events, newest first, the reverse of the tail of
        // names().
        val bundle = exportCastSupportBundleByJs(ExportCastSupportBundleOptionsJSONObject().apply { maxEvents = 2 })!!
        assertEquals(2, bundle.recentEvents.size)
        assertEquals(names().takeLast(2).reversed(), bundle.recentEvents.map { it.name })
        assertEquals("1.0.38", bundle.version)
        // The serialised bundle carries deviceCount 1.
        assertTrue(JSON.stringify(bundle).contains("\"deviceCount\":1"))
    }
}
