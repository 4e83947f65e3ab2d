/*
 * Tests the update flow against a MockWebServer that serves whatever UpdateFeed has published,
 * with 404 for anything else. A newer version leads to a DownloadManager request for its APK,
 * saved into the file that apkFile names. A file whose digest differs from the remembered one is
 * refused with a toast. A manual check that finds no newer version says so. Before each test, the
 * update URL is pointed at this server.
 */
package com.ralvevan.messenger

import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import stubs.UpdateFeed

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Any path UpdateFeed does not answer gets a 404.
            override fun dispatch(request: RecordedRequest) = UpdateFeed.serve(request) ?: MockResponse().setResponseCode(404)
        }
    }
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    @Before fun start() {
        AndroidKeyStoreStub.install()
        System.setProperty("ralvevan.update.url", server.url("/updates/update.json").toString())
    }

    @After fun stop() = server.shutdown()

    /**
     * Up to 200 rounds of 25 ms (about 5 s), running the main looper before each check.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
        error("timed out")
    }

    @Test fun newerVersionIsDownloadedToItsFile() {
        UpdateFeed.publish(93, byteArrayOf(1, 2, 3), "Новые стикеры")
        UpdateManager.check(activity, true)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        await { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        // The APK is fetched next to update.json, named by its version code.
        assertEquals(server.url("/updates/app-93.apk").toString(), request.uri.toString())
        // The download's destination is exactly the file apkFile gives for version 93.
        assertEquals(Uri.fromFile(UpdateManager.apkFile(activity, JSONObject().put("version_code", 93))), request.destination)
    }

    @Test fun fileWithOtherDigestIsRefused() {
        val json = JSONObject().put("version_code", 93).put("sha256", "00")
        // Stores the expected digest, so installDownloaded compares the file against "00", which
        // the bytes 4, 5 do not match.
        UpdateManager.remember(activity, json)
        // The parent directory may not exist yet.
        UpdateManager.apkFile(activity, json).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(4, 5))
        UpdateManager.installDownloaded(activity)
        await { ShadowToast.showedToast("Файл обновления повреждён или имеет неверную подпись") }
    }

    @Test fun manualCheckWithoutNewerVersionSaysLatest() {
        // Version 92 is not newer, so the manual check only reports.
        UpdateFeed.publish(92, byteArrayOf(1), "")
        UpdateManager.check(activity, true)
        await { ShadowToast.showedToast("Установлена последняя версия") }
    }
}
