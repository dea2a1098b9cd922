// The host's media for the player: short WAV files of uncompressed PCM (a tone), written here and
// served over HTTP from 127.0.0.1. Under Robolectric the platform MediaPlayer is its shadow, so
// `tellPlatformPlayer` tells the shadow the length of each served file.
package example

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin

class MediaServer(private val durationMs: Int = 2000) : Closeable {
    private val wav = wav(durationMs)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        start()
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name.wav"

    fun tellPlatformPlayer(vararg urls: String) = urls.forEach {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    }

    override fun close() = server.stop(0)

    companion object {
        /** 16 kHz mono 16-bit PCM: a 440 Hz tone. */
        fun wav(ms: Int, rate: Int = 16000): ByteArray {
            val samples = rate * ms / 1000
            val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) b.putShort((8000 * sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
            return b.array()
        }

        /**
         * Runs the main looper (paused under Robolectric) until done() holds, for at most maxMs of its
         * time, giving the players' own threads (loading, playback) real time between steps.
         */
        fun idleUntil(maxMs: Long = 30000, done: () -> Boolean): Boolean {
            val looper = shadowOf(Looper.getMainLooper())
            var waited = 0L
            while (!done() && waited < maxMs) {
                looper.idleFor(Duration.ofMillis(20))
                Thread.sleep(3)
                waited += 20
            }
            return done()
        }
    }
}
