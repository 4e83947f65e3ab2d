// The start command (see README): boots the app in Robolectric, the Android host here, as a device
// does — MessengerApp, the manifest's startup provider, then its launcher activity — against the stub server, prints
// the texts on screen and writes a screenshot to target/screen.png.
package com.ralvevan.messenger

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub
import stubs.StubServer

/**
 * Robolectric runs the app on the JVM. Native graphics mode makes root.draw paint real pixels, and
 * the qualifiers give a 720 × 1520 pixel screen, since xhdpi is 2 pixels per dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test fun start() {
        AndroidKeyStoreStub.install()
        val stub = StubServer().start()
        System.setProperty("ralvevan.api.base", stub.base)
        val alice = stub.addUser("alice", "alice-secret-1", "Alice")
        val bob = stub.addUser("bob", "bob-secret-22", "Bob")
        val carol = stub.addUser("carol", "carol-secret-3", "Carol")
        // Seeds a direct chat with one message from Bob, and a group made by Alice with Bob and
        // Carol holding one message from Alice.
        stub.postMessage(stub.directChat(alice, bob), bob, "Привет! Как дела?")
        stub.postMessage(stub.groupChat("Семья", alice, listOf(bob, carol)), alice, "Ужин в семь")
        println("Stub server at ${stub.base}; logins: alice/alice-secret-1, bob/bob-secret-22, carol/carol-secret-3")

        val app = RuntimeEnvironment.getApplication()
        // The device's part after boot: the manifest's startup provider attaches ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ralvevan.messenger.androidx-startup")
        // The screen is found through the manifest's launch intent; checkNotNull fails the run if
        // the manifest declares none.
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // Fifty rounds of idling the main looper with 20 ms sleeps give other threads about one
        // second to post results to the main thread before the screen is read.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // Each size is at least 1 because createBitmap throws on a zero size, as for a view never
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        stub.shutdown()
    }

    /**
     * Collects texts depth-first in child order; an INVISIBLE or GONE view hides its whole
     * subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Blank text falls back to the hint in brackets, so an empty field hinted Search gives
        // [Search]. Line breaks become spaces, and a view with neither text nor hint adds nothing.
        view is TextView -> listOfNotNull((view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })?.replace("\n", " "))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
