/*
 * Runs the video-note recorder screen with a camera that writes a fixed clip into each segment;
 * the clip's path is set through a system property, and audio permission is granted. One test
 * records a single segment and expects that exact file back as the result. The other switches lens
 * while recording, which must leave two segment files that the screen joins into one result and
 * then deletes. Controls are reached by child index in the root layout: 0 is the preview, 2 the
 * record button.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.Activity
import android.media.MediaFormat
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoNoteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // What the stand-in camera "records" into each segment.
    private val clip = ByteArray(4096) { it.toByte() }

    @Before fun device() {
        // The camera reads the clip from this temp file's path.
        System.setProperty("ralvevan.camera.video", File.createTempFile("clip", ".mp4").apply { writeBytes(clip) }.path)
        // Recording needs the microphone permission granted beforehand.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * The screen's root layout, whose children are addressed by position.
     */
    private fun views(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to 10 s until the screen finishes, then requires RESULT_OK and reads the file
     * from the result Uri's path.
     */
    private fun resultFile(activity: Activity): File {
        val until = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return File(shadowOf(activity).resultIntent.data!!.path!!)
    }

    @Test fun oneSegmentIsReturnedAsRecorded() {
        val activity = Robolectric.buildActivity(VideoNoteActivity::class.java).setup().get()
        val record = views(activity).getChildAt(2)
        // The first tap starts recording and the second stops it; idling between them lets posted
        // work run.
        record.performClick(); idle(); record.performClick(); idle()
        assertArrayEquals(clip, resultFile(activity).readBytes())
    }

    @Test fun lensSwitchWhileRecordingJoinsTwoSegments() {
        val activity = Robolectric.buildActivity(VideoNoteActivity::class.java).setup().get()
        val (preview, record) = views(activity).let { it.getChildAt(0) to it.getChildAt(2) }
        record.performClick(); idle()
        preview.performClick(); idle() // the first segment ends and the next starts on the other lens
        // Stopping here ends the second segment and starts the join.
        record.performClick()
        // The phone's media framework is a shadow: each segment is given one video track.
        val parts = activity.cacheDir.listFiles { f: File -> f.name.startsWith("video-note-") }!!
        // One file per segment, made with the "video-note-" prefix in the cache dir.
        assertEquals(2, parts.size)
        // Gives each segment one video track holding the clip, so the join can read both.
        parts.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(it.path), MediaFormat.createVideoFormat("video/avc", 320, 320), clip) }
        idle()
        val joined = resultFile(activity)
        assertTrue(joined.name.startsWith("video-note-joined-") && joined.length() > 0)
        // The segments are deleted once they are joined.
        assertTrue(parts.none(File::exists))
    }
}
