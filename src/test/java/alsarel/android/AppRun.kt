package alsarel.android

import alsarel.stub.StubServer
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's default names leave it out): the app as its host starts it, for a person
 * to look at. `mvn -q test -Dtest=AppRun` starts the stand-in server and MainActivity under
 * Robolectric, prints the texts on screen and saves a screenshot to target/alsarel-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    @Test
    fun run() {
        // Plain HTTP keeps the run free of certificate setup.
        val stub = StubServer().start(withHttps = false)
        println("stand-in server ${stub.url}, key ${stub.serverIkB64}, fingerprint ${stub.fingerprint}")
        val app = RuntimeEnvironment.getApplication()
        // The activity starts from the launch intent, as a launcher would start it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val root = controller.get().window.decorView
        fun views(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
        // This waits until some field has text, for example the server URL filled in from the
        // store or by discovery.
        waitFor { views(root).filterIsInstance<EditText>().any { it.text.isNotEmpty() } }
        for (v in views(root).filterIsInstance<TextView>()) println("${v.javaClass.simpleName}: ${v.text.ifEmpty { v.hint ?: "" }}")
        // The decor view has its size after setup, so the bitmap matches the screen size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/alsarel-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        // finish comes before destroy, so onDestroy sees isFinishing and drops the stored profile.
        controller.get().finish()
        controller.pause().stop().destroy()
        stub.stop()
    }
}
