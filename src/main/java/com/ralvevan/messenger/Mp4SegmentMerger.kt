/*
 * Joins several MP4 recordings into one file by copying their encoded samples, without
 * re-encoding, onto one continuous timeline. Output tracks come from the audio and video formats
 * of the first part, which also supplies the rotation. Each part is then read in order, and its
 * samples are routed to the output track of the same kind with shifted timestamps. On any failure
 * the partial output file is deleted and the error is rethrown; the extractors and the muxer are
 * released in every case.
 */
package com.ralvevan.messenger

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

object Mp4SegmentMerger {
    @Throws(IOException::class)
    fun merge(parts: List<File>, output: File): File {
        require(parts.isNotEmpty())
        // A single part is returned as it is, and output is never created.
        if (parts.size == 1) return parts.first()
        val firstExtractor = MediaExtractor().apply { setDataSource(parts.first().absolutePath) }
        val audioVideoTrackIndexMap = LinkedHashMap<String, Int>()
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            for (track in 0 until firstExtractor.trackCount) {
                val format = firstExtractor.getTrackFormat(track)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    // The key is the MIME prefix, "video" or "audio", so tracks in later parts are
                    // matched by kind, not by index.
                    audioVideoTrackIndexMap[mime.substringBefore('/')] = muxer.addTrack(format)
                }
            }
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(parts.first().absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()?.let(muxer::setOrientationHint)
            retriever.release()
            muxer.start()

            // Every sample is read into this 2 MiB buffer, which is reused across all parts.
            val buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            // Segments are appended one after another on a shared timeline.
            var globalPtsUs = 0L
            for (partIndex in parts.indices) {
                val source = MediaExtractor().apply { setDataSource(parts[partIndex].absolutePath) }
                try {
                    val trackMap = LinkedHashMap<Int, Int>()
                    for (track in 0 until source.trackCount) {
                        val mime = source.getTrackFormat(track).getString(MediaFormat.KEY_MIME).orEmpty()
                        audioVideoTrackIndexMap[mime.substringBefore('/')]?.let {
                            source.selectTrack(track)
                            trackMap[track] = it
                        }
                    }
                    var segmentFirstPtsUs = -1L
                    var segmentLastPtsUs = 0L
                    while (true) {
                        val sourceTrack = source.sampleTrackIndex
                        if (sourceTrack < 0) break
                        val muxerTrack = trackMap[sourceTrack]
                        // Samples from tracks whose kind has no output track are skipped one by
                        // one.
                        if (muxerTrack == null) {
                            source.advance()
                            continue
                        }
                        buffer.clear()
                        val size = source.readSampleData(buffer, 0)
                        if (size < 0) break
                        val pts = source.sampleTime
                        if (segmentFirstPtsUs < 0L) segmentFirstPtsUs = pts
                        // Timestamps are rebased to the part's first sample across all selected
                        // tracks and clamped, so a sample earlier than that one never goes
                        // negative.
                        val localPtsUs = (pts - segmentFirstPtsUs).coerceAtLeast(0L)
                        var flags = 0
                        if (source.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
                        if (source.sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0)
                            flags = flags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                        info.set(0, size, globalPtsUs + localPtsUs, flags)
                        muxer.writeSampleData(muxerTrack, buffer, info)
                        segmentLastPtsUs = maxOf(segmentLastPtsUs, localPtsUs)
                        source.advance()
                    }
                    // The next part starts after this part's latest local timestamp plus a fixed
                    // 33_333 µs. For example, if globalPtsUs was 0 and the last sample is at
                    // 2_000_000 µs, the next part's first sample is written at 2_033_333 µs.
                    globalPtsUs += segmentLastPtsUs + 33_333L
                } finally {
                    source.release()
                }
            }
            // Finishes the file here, so a muxer that cannot complete it fails the merge.
            muxer.stop()
        } catch (e: Throwable) {
            output.delete()
            throw e
        } finally {
            firstExtractor.release()
            // stop() throws if the muxer never started or has already stopped, so its failure must
            // not hide the original error or skip release().
            runCatching { muxer.stop() }
            muxer.release()
        }
        return output
    }
}
