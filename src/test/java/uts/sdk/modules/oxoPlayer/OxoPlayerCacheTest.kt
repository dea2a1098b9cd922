/*
 * Tests the player's download cache. Before each test the module is asked to cache two items from
 * a local MediaServer, and the test waits until the activity's cacheDir/video-cache holds two
 * finished files, each byte-equal to the server's 2000 ms WAV. Afterwards the server is closed,
 * cleanByJs runs and the main looper is drained.
 */
package uts.sdk.modules.oxoPlayer

import android.os.Looper
import example.MediaServer
import example.MediaServer.Companion.idleUntil
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OxoPlayerCacheTest {
    private val media = MediaServer()
    private val urls = listOf(media.url("a"), media.url("b"))
    private lateinit var cache: File

    @Before
    fun cacheTwoItems() {
        cache = File(Robolectric.buildActivity(HostActivity::class.java).setup().get().cacheDir, "video-cache")
        addCacheDatasByJs("""{"data":[{"url":"${urls[0]}"},{"url":"${urls[1]}","title":"b"}]}""")
        // Files ending in ".part" are still being written, so only finished ones are counted.
        assertTrue(idleUntil(60000) { cache.list()?.count { !it.endsWith(".part") } == 2 })
        cache.listFiles()!!.forEach { assertArrayEquals(MediaServer.wav(2000), it.readBytes()) }
    }

    @After
    fun close() {
        media.close()
        cleanByJs()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cachedItemPlaysWithItsServerStopped() {
        // With the server closed, the item can come only from the cache.
        media.close()
        val codes = mutableListOf<Int>()
        onCallbackByJs(UTSCallback { codes.add(JSONObject(it[0] as String).optInt("code")) })
        attachPlayerViewByJs(0, 0, 320, 180)
        setVideoDataByJs("""{"coreType":1,"openCache":true,"data":[{"url":"${urls[1]}"}]}""")
        assertTrue(codes.toString(), idleUntil { 6 in codes })
        assertEquals(2000L, durationByJs())
    }

    @Test
    fun clearCacheEmptiesTheFolder() {
        clearCacheByJs()
        // Clearing empties the folder before returning but leaves the folder itself, since list()
        // still returns an array.
        assertEquals(0, cache.list()!!.size)
    }
}
