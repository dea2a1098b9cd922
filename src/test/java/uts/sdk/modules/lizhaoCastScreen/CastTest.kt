package uts.sdk.modules.lizhaoCastScreen

import android.os.Looper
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val events = mutableListOf<CastEvent>()
    private val all = UTSCallback { events.add(it[0] as CastEvent) }

    private fun results() = mutableListOf<Any?>()
    private fun keep(into: MutableList<Any?>) = UTSCallback { into.add(it.getOrNull(0)) }
    private fun names() = events.map { it.name }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun reset() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        eventMap = Map(); recentEvents = UTSArray(); devices = UTSArray(); currentDevice = null; currentMedia = null
        lastError = null; stateValue = "idle"; activePanelOptions = null; durationValue = 0; currentTimeValue = 0
        onCastEventByJs("*", all)
    }

    private fun media(url: String, resumeKey: String? = null, duration: Number? = null) =
        CastMediaSource(url = url, resumeKey = resumeKey, duration = duration, title = "Clip")

    @Test
    fun initEmitsReadyAndReportsCapabilities() {
        val ok = results()
        initCastByJs(InitCastOptionsJSONObject().apply { debug = true; success = keep(ok) })
        assertEquals(listOf("ready"), names())
        assertTrue((events[0].payload as CastCapabilities).supported)
        assertEquals(true, (ok[0] as UTSJSONObject)["initialized"])
        assertTrue(initialized)
        val caps = results()
        assertTrue(getCastCapabilitiesByJs(GetCastCapabilitiesOptionsJSONObject().apply { success = keep(caps) }) > 0)
        assertEquals("android-dlna-upnp-native", (caps[0] as CastCapabilities).adapter)
    }

    @Test
    fun eventsFanOutToNamedThenWildcardAndOffRemovesThem() {
        val order = mutableListOf<String>()
        val named = UTSCallback { order.add("named:" + (it[0] as CastEvent).name) }
        offCastEventByJs("*", all)
        onCastEventByJs("*", UTSCallback { order.add("*:" + (it[0] as CastEvent).name) })
        onCastEventByJs("ready", named)
        onCastEventByJs("ready", named)
        emit("ready", null)
        assertEquals(listOf("named:ready", "named:ready", "*:ready"), order)
        order.clear()
        offCastEventByJs("ready", named)
        emit("ready", null)
        offCastEventByJs("*", null)
        emit("ready", null)
        assertEquals(listOf("*:ready"), order)
        assertEquals("ready", recentEvents[0].name)
        repeat(100) { emit("progress", it) }
        assertEquals(80, recentEvents.size)
        assertEquals(99, recentEvents[0].payload)
    }

    @Test
    fun mediaInspectionFlagsRisks() {
        fun inspect(m: CastMediaSource) = inspectCastMediaSourceByJs(InspectCastMediaSourceOptionsJSONObject().apply { this.media = m })!!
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
        assertEquals("error", stateValue)
        assertEquals(9030002, lastError!!.errCode)
        assertTrue(names().all { it == "error" })
    }

    @Test
    fun progressIsClampedClearedNearTheEndAndResumed() {
        saveCastProgress("ep1", 120, 100)
        assertEquals(0.0, readCastProgress("ep1", 100).toDouble(), 0.0)
        saveCastProgress(" ep1 ", 42.5, 100)
        assertEquals(42.5, readCastProgress("ep1", 100).toDouble(), 0.0)
        assertEquals(30.0, readCastProgress("ep1", 30).toDouble(), 0.0)
        saveCastProgress("ep1", 0, 100)
        assertEquals(0.0, readCastProgress("ep1", 100).toDouble(), 0.0)
        saveCastProgress("ep2", 20, 100)
        val m = media("http://h/v.mp4", "ep2", 100)
        assertEquals(20.0, resolveAndroidStartPosition(m).toDouble(), 0.0)
        assertEquals(7.0, resolveAndroidStartPosition(media("http://h/v.mp4", "ep2", 100), 7).toDouble(), 0.0)
        activePanelOptions = CastPanelOptions(rememberProgress = false)
        assertEquals(0.0, resolveAndroidStartPosition(media("http://h/v.mp4", "ep2", 100)).toDouble(), 0.0)
    }

    @Test
    fun devicesMergeByLocationFirstKeepingTheFirstId() {
        val merged = mergeDeviceList(io.dcloud.uts._uA(
            deviceFromJson("""{"id":"x","name":"A","location":"http://h/d","supportedPlaybackRates":[1,"2",0,2,-1],"playbackRateSupport":"supported"}""")!!,
            deviceFromJson("""{"id":"y","name":"B","location":"http://h/d/","avTransportControlUrl":"http://h/av","connected":"true"}""")!!,
            deviceFromJson("""{"id":"z","host":"h"}""")!!))
        assertEquals(listOf("x", "z"), merged.map { it.id })
        assertEquals("DLNA 投屏设备", merged[1].name)
        assertEquals("B", merged[0].name)
        assertEquals("http://h/av", merged[0].avTransportControlUrl)
        assertEquals(true, merged[0].connected)
        assertEquals(listOf(1.0, 2.0), merged[0].supportedPlaybackRates!!.map { it.toDouble() })
        assertEquals("supported", merged[0].playbackRateSupport)
        assertNull(deviceFromJson("[1]"))
    }
}
