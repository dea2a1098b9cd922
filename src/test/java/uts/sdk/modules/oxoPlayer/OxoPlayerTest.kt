package uts.sdk.modules.oxoPlayer

import android.widget.FrameLayout
import com.gardavex.oxeplayer.FixPlayView
import com.ox.player.exo.YJVideoComponent
import example.MediaServer
import example.MediaServer.Companion.idleUntil
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OxoPlayerTest {
    private val media = MediaServer()
    private val events = mutableListOf<JSONObject>()
    private lateinit var activity: HostActivity
    private lateinit var component: OxoPlayerComponent
    private val urls = listOf(media.url("a"), media.url("b"))

    @Before
    fun load() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        component = OxoPlayerComponent(UniSDKInstance(activity), AbsVContainer(content), AbsComponentData<Any>("p", "oxo-player"))
        component.load()
        media.tellPlatformPlayer(*urls.toTypedArray())
        onCallbackByJs(UTSCallback { events.add(JSONObject(it[0] as String)) })
    }

    @After
    fun close() {
        component.unload()
        media.close()
    }

    private fun play(core: Int, index: Int = 0, extra: String = "") {
        val data = JSONArray(urls.mapIndexed { i, u -> JSONObject().put("url", u).put("vid", "v$i").put("title", "t$i") })
        setVideoDataByJs("""{"appId":"A1","coreType":$core,"index":$index,"data":$data,"showDunmaku":{"full":false}$extra}""")
        assertTrue(idleUntil { codes().contains(6) })
    }

    private fun codes() = events.map { it.optInt("code") }

    @Test
    fun componentLoadsAndPlaysOnExo() {
        assertTrue(YJVideoComponent.shared().videoView === component.`$el`)
        play(1)
        assertTrue(codes().containsAll(listOf(82, 20, 6)))
        assertTrue(idleUntil { codes().contains(1) })
        assertEquals(2000L, durationByJs())
    }

    @Test
    fun playsOnMediaPlayer() {
        play(0)
        assertTrue(idleUntil { codes().contains(1) })
        assertEquals(2000L, durationByJs())
    }
}
