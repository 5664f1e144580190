package yo.activity

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as Android does under Robolectric: the Application named in the manifest is
 * created by the runner, then MainActivity goes through create, start, resume and its first
 * window; the main looper then runs for the given time, or until [until] holds, so the host load
 * and the frames posted to the main looper go on.
 */
object AppStart {
    fun start(runMs: Long, until: (MainActivity) -> Boolean = { false }): ActivityController<MainActivity> {
        makeProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        runMainLooper(runMs) { until(controller.get()) }
        return controller
    }

    /**
     * Android makes the manifest's content providers (among them the startup provider that
     * initializes WorkManager) as the app starts; Robolectric leaves them to the test.
     */
    fun makeProviders() {
        val app = RuntimeEnvironment.getApplication()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        for (info in providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }

    /** Runs the main looper for the given time, or until [until] holds. */
    fun runMainLooper(runMs: Long, until: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        var elapsed = 0L
        while (elapsed < runMs && !until()) {
            // One task at a time, so the run stops as soon as [until] holds.
            if (!looper.isIdle) {
                looper.runOneTask()
                continue
            }
            // Disk and network work runs on background threads in real time.
            Thread.sleep(2)
            ShadowSystemClock.advanceBy(Duration.ofMillis(5))
            elapsed += 5
        }
    }

    /** The texts of the visible TextViews of the window, top to bottom in view order. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        collectTexts(activity.window.decorView, texts)
        return texts
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) {
            return
        }
        if (view is TextView && !view.text.isNullOrEmpty()) {
            texts.add(view.text.toString())
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectTexts(view.getChildAt(i), texts)
            }
        }
    }

    /** Draws the window into a PNG file. */
    fun saveScreenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val width = if (view.width > 0) view.width else 480
        val height = if (view.height > 0) view.height else 800
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
