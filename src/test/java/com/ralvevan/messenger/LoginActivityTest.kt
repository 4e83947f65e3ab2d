/*
 * Starts the app the way the launcher does, from the package's launch intent, and checks which
 * screen comes next. With no stored session, a login form signs in, opens the home screen and
 * lists chats from the stub server. With a session stored beforehand, the launcher goes straight
 * to home. In both tests the launcher activity is finishing once it has started home.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val server = StubServerRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /** The activity the manifest names as the launcher, started as Android starts it. */
    private fun launch(): Activity {
        // The launch intent is resolved from the manifest, and the call fails at once if there is
        // none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test fun launcherShowsLoginFormAndSignInOpensHomeWithChatsFromServer() {
        // The message is seeded before launch, so the home screen can only show it by loading it
        // from the server.
        server.stub.postMessage(server.stub.directChat(server.stub.userId("alice")!!, server.stub.userId("bob")!!), server.stub.userId("bob")!!, "Привет, Алиса")
        val login = launch()
        val screen = login.window.decorView
        screen.byText("Логин").setText("alice"); screen.byText("Пароль").setText("alice-secret-1")
        screen.tapExact("ВОЙТИ")
        var next: Intent? = null
        // nextStartedActivity hands out each intent once, so the intent is kept in next as soon as
        // it appears.
        server.until { next = shadowOf(login).nextStartedActivity; next != null }
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        assertTrue(login.isFinishing)
        // Home is built from the exact intent that login sent.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        server.until { "Привет, Алиса" in home.window.decorView.texts() }
        assertTrue("Bob" in home.window.decorView.texts())
    }

    @Test fun launcherOpensHomeWhenSessionIsStored() {
        server.signIn("alice")
        val login = launch()
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }
}
