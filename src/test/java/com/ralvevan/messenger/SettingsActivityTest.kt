package com.ralvevan.messenger

import android.app.Application
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStub

// MessengerApp is not in the build yet, so a plain Application hosts the screen.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsActivityTest {
    @Test fun backFromEachSectionShowsMainThenBackCloses() {
        AndroidKeyStoreStub.install(); Api.init(RuntimeEnvironment.getApplication())
        for (section in listOf("privacy", "chats", "notifications", "storage", "help")) {
            val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java).putExtra("section", section)
            val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
            fun mainShown() = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Специальные возможности", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
            assertFalse(section, mainShown())
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(section, listOf(true, false), listOf(mainShown(), activity.isFinishing))
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(section, activity.isFinishing)
        }
    }
}
