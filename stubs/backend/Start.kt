/*
 * The start example (not a test; run it as the README says): starts the backend stand-in on this machine, points
 * the app's API setting at it, launches MainActivity under Robolectric, waits for the home screen, prints the text
 * it shows and saves a screenshot to target/home.png.
 */
package backend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.MainActivity
import constants.AppConstants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val backend = Backend(System.getProperty("port", "0").toInt()).start()
        AppConstants.API_URL = backend.url + "api/"
        println("backend stand-in: ${AppConstants.API_URL}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.slidesRecyclerView)
        val end = System.currentTimeMillis() + 10000
        while ((rows.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        println("home screen shows: " + texts(activity.window.decorView).joinToString(" | "))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/home.png")
        backend.stop()
    }
}
