package com.ralvevan.messenger

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Looper
import com.google.android.material.slider.RangeSlider
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Trimming in the composer and joining video-note segments, on a media framework whose files a test lays out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaEditingTest.Extractor::class, MediaEditingTest.Muxer::class])
class MediaEditingTest {
    class Sample(val track: Int, val us: Long, val sync: Boolean = false)

    /** The phone's demuxer: reads the samples laid out in [files] for a path, in file order, of the selected tracks. */
    @Implements(MediaExtractor::class)
    class Extractor {
        private var formats = listOf<MediaFormat>(); private var samples = listOf<Sample>()
        private val selected = HashSet<Int>(); private var at = 0
        private val current get() = samples.getOrNull(at)
        private fun skip() { while (current != null && current!!.track !in selected) at++ }
        @Implementation fun setDataSource(path: String) { files[path]?.let { formats = it.first; samples = it.second } ?: throw IOException("unreadable $path") }
        @Implementation fun getTrackCount() = formats.size
        @Implementation fun getTrackFormat(i: Int) = formats[i]
        @Implementation fun selectTrack(i: Int) { selected += i; at = 0; skip() }
        @Implementation fun getSampleTrackIndex() = current?.track ?: -1
        @Implementation fun getSampleTime() = current?.us ?: -1
        @Implementation fun getSampleFlags() = if (current?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0
        @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
            current ?: return -1
            buffer.limit(offset + 1).position(offset); buffer.put(offset, 1)
            return 1
        }
        @Implementation fun advance(): Boolean { at++; skip(); return current != null }
        @Implementation fun seekTo(us: Long, mode: Int) {
            at = if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) samples.indexOfFirst { it.track in selected && it.sync && it.us >= us }.let { if (it < 0) samples.size else it }
            else samples.indexOfLast { it.track in selected && it.sync && it.us <= us }.coerceAtLeast(0)
            skip()
        }
        @Implementation fun release() = Unit
        companion object { val files = HashMap<String, Pair<List<MediaFormat>, List<Sample>>>() }
    }

    /** The phone's muxer: creates its file and notes "track@time" of each sample in [written]; it cannot finish the files in [unfinishable]. */
    @Implements(MediaMuxer::class)
    class Muxer {
        private lateinit var path: String; private var tracks = 0
        @Implementation fun __constructor__(path: String, format: Int) { this.path = path; File(path).writeBytes(ByteArray(0)) }
        @Implementation fun addTrack(format: MediaFormat) = tracks++
        @Implementation fun setOrientationHint(degrees: Int) = Unit
        @Implementation fun start() = Unit
        @Implementation fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            written.getOrPut(path) { mutableListOf() } += "$track@${info.presentationTimeUs}"
        }
        @Implementation fun stop() { check(path !in unfinishable) { "Failed to stop the muxer" } }
        @Implementation fun release() = Unit
        companion object { val written = HashMap<String, MutableList<String>>(); val unfinishable = HashSet<String>() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val video = MediaFormat.createVideoFormat("video/avc", 320, 320)
    private val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 1)
    private fun media(name: String, formats: List<MediaFormat>, vararg samples: Sample) =
        File(app.cacheDir, name).apply { writeBytes(byteArrayOf(0)); Extractor.files[path] = formats to samples.toList() }

    /** [media] of [kind] sent from the composer with the span [from]–[to] s chosen: the file it returns. */
    private fun send(media: File, kind: String, from: Float, to: Float): File {
        val composer = Robolectric.buildActivity(MediaComposerActivity::class.java,
            Intent(app, MediaComposerActivity::class.java).putExtra("path", media.path).putExtra("kind", kind)).setup().get()
        composer.window.decorView.all<RangeSlider>().single().values = listOf(from, to)
        composer.text("Отправить").performClick()
        while (!composer.isFinishing) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(kind, shadowOf(composer).resultIntent.getStringExtra("kind"))
        return File(shadowOf(composer).resultIntent.data!!.path!!)
    }

    @Test fun composerTrimsTheChosenSpanFromZeroAndSendsAWholeSelectionAsRecorded() {
        // A 4 s voice message: a sample a second, every other one a sync point.
        val voice = media("voice.m4a", listOf(audio), *Array(5) { Sample(0, it * 1_000_000L, it % 2 == 0) })
        ShadowMediaMetadataRetriever.addMetadata(voice.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        assertEquals(voice, send(voice, "audio", 0f, 4f))
        // 1.5–3 s: read from the sync point after 1.5 s, written from 2 s on as 0.5 s, up to and with the sample at 3 s.
        assertEquals(listOf("0@500000", "0@1500000"), Muxer.written[send(voice, "audio", 1.5f, 3f).path])
    }

    @Test fun trimmedVideoNoteOpensOnAKeyFrame() {
        // A 3 s round video: a frame every half second, a key frame every two seconds.
        val note = media("note.mp4", listOf(video), *Array(7) { Sample(0, it * 500_000L, it % 4 == 0) })
        ShadowMediaMetadataRetriever.addMetadata(note.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        // From 1.2 s the clip starts with the key frame at 2 s, not with the frame at 1.5 s that needs the one at 0.
        assertEquals(listOf("0@800000", "0@1300000", "0@1800000"), Muxer.written[send(note, "video_note", 1.2f, 3f).path])
    }

    @Test fun mergerPlacesEachSegmentAfterTheLastAndMatchesTracksByKind() {
        val first = media("part-1.mp4", listOf(video, audio), Sample(0, 0, true), Sample(1, 0), Sample(1, 20_000), Sample(0, 40_000))
        // The next lens's clock goes on, and its file lists audio first.
        val second = media("part-2.mp4", listOf(audio, video), Sample(1, 900_000, true), Sample(0, 910_000), Sample(1, 940_000))
        val joined = File(app.cacheDir, "joined.mp4")
        Mp4SegmentMerger.merge(listOf(first, second), joined)
        // One frame (33 333 µs) after the first segment's last sample at 40 ms.
        assertEquals(listOf("0@0", "1@0", "1@20000", "0@40000", "0@73333", "1@83333", "0@113333"), Muxer.written[joined.path])
        // A segment that cannot be read leaves no half-written file.
        assertThrows(IOException::class.java) { Mp4SegmentMerger.merge(listOf(first, File(app.cacheDir, "lost.mp4")), joined) }
        assertFalse(joined.exists())
    }

    @Test fun mergerFailsWhenTheMuxerCannotFinishTheFile() {
        val first = media("part-1.mp4", listOf(video), Sample(0, 0, true))
        val second = media("part-2.mp4", listOf(video), Sample(0, 0, true))
        val joined = File(app.cacheDir, "unfinished.mp4").also { Muxer.unfinishable += it.path }
        assertThrows(IllegalStateException::class.java) { Mp4SegmentMerger.merge(listOf(first, second), joined) }
        assertFalse(joined.exists())
    }
}
