/*
 * Tests CastScreenNative directly, the layer below the panel, against DlnaRenderer instances on
 * 127.0.0.1. It covers SSDP and description-URL discovery, connecting, casting, volume, playback
 * rate and failures. Each native call takes a success callback with a JSON string and a failure
 * callback with a numeric code and a message. call() wraps one such call into an Outcome and spins
 * the main looper until either callback fires. Started renderers are tracked, and tearDown stops
 * them all after stopping discovery.
 */
package uts.sdk.modules.lizhaoCastScreen

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import dlna.DlnaRenderer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules of the device layer, against the stand-in renderer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CastScreenNativeTest {
    /**
     * Every renderer a test starts, so that tearDown can stop them all.
     */
    private val renderers = mutableListOf<DlnaRenderer>()

    /**
     * ok holds the success JSON; code and message hold the failure.
     */
    private class Outcome(var ok: String? = null, var code: Number? = null, var message: String = "")

    @After
    fun tearDown() {
        CastScreenNative.stopDiscovery()
        renderers.forEach { it.stop() }
    }

    private fun renderer(playSpeeds: List<String>? = listOf("1", "2", "1/2"), withUrlBase: Boolean = false) =
        DlnaRenderer(playSpeeds = playSpeeds, withUrlBase = withUrlBase).start().also { renderers += it }

    private fun await(condition: () -> Boolean) {
        // Allows 10 s of wall time. idle runs the due main-looper tasks, and the sleep gives the
        // network threads time to answer.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * start is given the success and failure callbacks, and the wait ends at whichever fires
     * first, so a test reads ok or code to see which one it was.
     */
    private fun call(start: ((String) -> Unit, (Number, String) -> Unit) -> Unit): Outcome {
        val outcome = Outcome()
        start({ outcome.ok = it }, { code, message -> outcome.code = code; outcome.message = message })
        await { outcome.ok != null || outcome.code != null }
        return outcome
    }

    /**
     * Resolves a device from the renderer's description URL; ok!! fails the test if the lookup
     * reported a failure.
     */
    private fun lookUp(tv: DlnaRenderer): JSONObject = JSONObject(call { ok, fail ->
        CastScreenNative.discoverDeviceByDescriptionUrl(tv.location, true, 1, ok, null, fail)
    }.ok!!)

    private fun connect(tv: DlnaRenderer): JSONObject {
        val device = lookUp(tv)
        // The id passed to connectDevice is the looked-up device's id, which equals the renderer's
        // udn.
        assertTrue(call { ok, fail -> CastScreenNative.connectDevice(device.getString("id"), ok, fail) }.ok != null)
        return device
    }

    private fun video(extra: String = "") =
        "{\"url\":\"http://127.0.0.1/a.mp4\",\"mediaKind\":\"video\",\"title\":\"A & B\",\"mimeType\":\"video/mp4\",\"duration\":7200$extra}"

    @Test
    fun ssdpSearchFindsTheRendererAndReadsItsDescription() {
        val tv = renderer()
        System.setProperty("lizhao.cast.ssdp.address", "127.0.0.1")
        // These properties point the SSDP search at the renderer's loopback address and port.
        System.setProperty("lizhao.cast.ssdp.port", tv.ssdpPort.toString())
        val found = mutableListOf<String>()
        val states = mutableListOf<JSONObject>()
        // 7 comes back as discoveryGeneration on both the start and the stop event. The failure
        // callback throws, so any reported failure fails the test.
        assertTrue(CastScreenNative.startDiscovery(RuntimeEnvironment.getApplication(), 800, true, 7, { found += it },
            { states += JSONObject(it) }, { _, message -> throw AssertionError(message) }))
        // The stop event arrives without stopDiscovery being called, so the search ends by itself.
        await { states.size == 2 }
        assertEquals(listOf("discoveryStart", "discoveryStop"), states.map { it.getString("event") })
        assertEquals(listOf(7L, 7L), states.map { it.getLong("discoveryGeneration") })
        val device = JSONObject(found.single())
        assertEquals(tv.udn, device.getString("id"))
        assertEquals("Stand-in TV", device.getString("name"))
        // Control URLs relative to the description's own location
        assertEquals("http://127.0.0.1:${tv.httpPort}/dev/control/avt", device.getString("avTransportControlUrl"))
        assertEquals("http://127.0.0.1:${tv.httpPort}/dev/control/rc", device.getString("renderingControlUrl"))
        // The renderer's UPnP speeds 1, 2 and 1/2 become the numeric rates 1, 2 and 0.5.
        assertEquals("[1,2,0.5]", device.getJSONArray("supportedPlaybackRates").toString())
        assertEquals("supported", device.getString("playbackRateSupport"))
        assertEquals(tv.udn, JSONArray(CastScreenNative.getDiscoveredDevicesJson()).getJSONObject(0).getString("id"))
    }

    @Test
    fun urlBaseWinsOverLocationAndMissingSpeedListLeavesRatesUnknown() {
        val tv = renderer(playSpeeds = null, withUrlBase = true)
        val device = lookUp(tv)
        // With URLBase present, the control URLs resolve against it (/tv/...) rather than against
        // the description's location (/dev/...).
        assertEquals("http://127.0.0.1:${tv.httpPort}/tv/control/avt", device.getString("avTransportControlUrl"))
        // Without a speed list, neither rate field is written.
        assertFalse(device.has("supportedPlaybackRates"))
        assertFalse(device.has("playbackRateSupport"))
    }

    @Test
    fun connectionDrivesConnectedAndCurrentDevice() {
        val tv = renderer()
        // An id that was never discovered fails with 9030005.
        assertEquals(9030005, call { ok, fail -> CastScreenNative.connectDevice("uuid:nobody", ok, fail) }.code)
        val device = connect(tv)
        assertEquals(true, JSONArray(CastScreenNative.getDiscoveredDevicesJson()).getJSONObject(0).getBoolean("connected"))
        val snapshot = JSONObject(CastScreenNative.getSessionSnapshot())
        assertEquals("connected", snapshot.getString("state"))
        assertEquals(device.getString("id"), snapshot.getJSONObject("currentDevice").getString("id"))
        call { ok, fail -> CastScreenNative.startCast(video(), ok, fail) }
        // Disconnecting with true leaves the renderer STOPPED and drops currentDevice from the
        // lite snapshot. A pause afterwards gets the same 9030005 as an unknown device.
        assertTrue(call { ok, fail -> CastScreenNative.disconnectDevice(true, ok, fail) }.ok != null)
        assertEquals("STOPPED", tv.transportState())
        assertFalse(JSONObject(CastScreenNative.getSessionSnapshotLite()).has("currentDevice"))
        assertEquals(9030005, call { ok, fail -> CastScreenNative.pauseCast(ok, fail) }.code)
    }

    @Test
    fun startPositionAndPositionTravelAsHMMSS() {
        val tv = renderer()
        connect(tv)
        // startPosition 3725 s is 1:02:05 in H:MM:SS; the renderer's position is checked to within
        // 1 s.
        assertTrue(call { ok, fail -> CastScreenNative.startCast(video(",\"startPosition\":3725"), ok, fail) }.ok != null)
        assertEquals("PLAYING", tv.transportState())
        assertTrue(tv.metadata.contains("<dc:title>A &amp; B</dc:title>"))
        assertTrue(tv.metadata.contains("protocolInfo=\"http-get:*:video/mp4:*\" duration=\"2:00:00\""))
        assertEquals(3725.0, tv.position(), 1.0)
        val session = JSONObject(call { ok, fail -> CastScreenNative.getSessionSnapshotAsync(ok, fail) }.ok!!)
        assertTrue(session.getBoolean("positionSupported"))
        assertEquals(3725.0, session.getDouble("currentTime"), 1.0)
        assertEquals(7200.0, session.getDouble("duration"), 0.0)
        assertEquals("PLAYING", session.getString("transportState"))
        assertTrue(session.getBoolean("volumeKnown"))
        // The renderer's starting volume of 30 reads back as 0.3.
        assertEquals(0.3, session.getDouble("volume"), 0.001)
    }

    @Test
    fun volumeIsHundredthsOnTheDevice() {
        val tv = renderer()
        connect(tv)
        // 0.42 reaches the device as 42.
        assertEquals(0.42, JSONObject(call { ok, fail -> CastScreenNative.setVolume(0.42, ok, fail) }.ok!!).getDouble("volume"), 0.0)
        assertEquals(42, tv.volume)
        tv.volume = 7
        // synchronizeVolume returns true when it starts, and it reads the device-side change to 7
        // back as 0.07.
        val synced = JSONObject(call { ok, fail -> assertTrue(CastScreenNative.synchronizeVolume(ok, fail)) }.ok!!)
        assertTrue(synced.getBoolean("volumeKnown"))
        assertEquals(0.07, synced.getDouble("volume"), 0.0)
    }

    @Test
    fun playbackRateGoesAsUpnpSpeedAndARefusalIsAControlFailure() {
        val tv = renderer()
        connect(tv)
        call { ok, fail -> CastScreenNative.startCast(video(), ok, fail) }
        assertEquals(0.5, JSONObject(call { ok, fail -> CastScreenNative.setPlaybackRate(0.5, ok, fail) }.ok!!).getDouble("playbackRate"), 0.0)
        // 0.5 is sent as the UPnP speed string 1/2.
        assertEquals("1/2", tv.speed)
        val refused = call { ok, fail -> CastScreenNative.setPlaybackRate(1.5, ok, fail) }
        // 1.5 is not in the renderer's speed list. The refusal fails with 9030009, and the message
        // carries the renderer's error code 717.
        assertEquals(9030009, refused.code)
        assertTrue(refused.message, refused.message.contains("717"))
        // The paused rate is applied by the next Play
        call { ok, fail -> CastScreenNative.pauseCast(ok, fail) }
        call { ok, fail -> CastScreenNative.setPlaybackRate(2.0, ok, fail) }
        // The renderer stays PAUSED_PLAYBACK after the rate call, and its speed becomes 2 only
        // after resumeCast.
        assertEquals("PAUSED_PLAYBACK", tv.transportState())
        call { ok, fail -> CastScreenNative.resumeCast(ok, fail) }
        assertEquals("2", tv.speed)
    }

    @Test
    fun refusedMediaIsAPlayFailure() {
        connect(renderer())
        val refused = call { ok, fail -> CastScreenNative.startCast("{\"url\":\"rtsp://127.0.0.1/a\",\"mediaKind\":\"video\"}", ok, fail) }
        // The renderer refuses the rtsp URL; the start fails with 9030008, and the message carries
        // 716.
        assertEquals(9030008, refused.code)
        assertTrue(refused.message, refused.message.contains("716"))
    }

    @Test
    fun aDeviceThatStopsAnsweringFailsCommandsAndConnection() {
        val tv = renderer()
        val device = connect(tv)
        // Once the renderer is stopped, each kind of call fails with its own code: control and the
        // async snapshot give 9030009, reconnecting gives 9030006, and a description lookup gives
        // 9030004.
        tv.stop()
        assertEquals(9030009, call { ok, fail -> CastScreenNative.pauseCast(ok, fail) }.code)
        assertEquals(9030009, call { ok, fail -> CastScreenNative.getSessionSnapshotAsync(ok, fail) }.code)
        assertEquals(9030006, call { ok, fail -> CastScreenNative.connectDevice(device.getString("id"), ok, fail) }.code)
        assertEquals(9030004, call { ok, fail -> CastScreenNative.discoverDeviceByDescriptionUrl(tv.location, true, 2, ok, null, fail) }.code)
    }
}
