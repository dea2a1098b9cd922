package uts.sdk.modules.oxoPlayer

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.HostActivity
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OxoPlayerCacheTest {
    // One second of 8 kHz mono 16-bit PCM (silence) as a WAV file.
    private val wav = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(16036)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2)
        .putShort(16).put("data".toByteArray()).putInt(16000).array()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, wav.size.toLong()); it.responseBody.use { body -> body.write(wav) } }
        start()
    }
    private val urls = listOf("a", "b").map { "http://127.0.0.1:${server.address.port}/$it.wav" }
    private lateinit var cache: File

    @Before
    fun setUp() {
        cache = File(Robolectric.buildActivity(HostActivity::class.java).setup().get().cacheDir, "video-cache")
        addCacheDatas(JSONObject().put("data", JSONArray(urls.map { JSONObject().put("url", it) })).toString())
        assertTrue(idleUntil { cache.list()?.filter { !it.endsWith(".part") }?.size == 2 })
        assertTrue(cache.listFiles()!!.all { it.readBytes().contentEquals(wav) })
    }

    @After
    fun tearDown() = server.stop(0)

    private fun idleUntil(done: () -> Boolean): Boolean {
        for (i in 0 until 500) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        return done()
    }

    @Test
    fun cachedItemPlaysWithItsServerStopped() {
        server.stop(0)
        val codes = mutableListOf<Int>()
        onCallback { codes.add(JSONObject(it).optInt("code")) }
        attachPlayerView(0, 0, 320, 180)
        setVideoData(JSONObject().put("coreType", 1).put("openCache", true)
            .put("data", JSONArray().put(JSONObject().put("url", urls[1]))).toString())
        assertTrue(codes.toString(), idleUntil { 6 in codes })
        assertTrue(9 !in codes)
    }

    @Test
    fun clearCacheEmptiesTheFolder() {
        clearCache()
        assertEquals(0, cache.list()!!.size)
    }
}
