package yo.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.Host
import androidx.leanback.widget.VerticalGridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The TV app's location search as its navigation opens it (the search orb): a typed name lists
 * the server stand-in's matches, and the one picked comes back to the TV screen, where it joins
 * the navigation's list and becomes the selected location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvLocationSearchTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server?.close()
    }

    @Test
    fun aPickedSearchResultJoinsTheNavigation() {
        val data = folder.root
        File(data, "autocomplete").mkdirs()
        File(data, "autocomplete/Oxf.json").writeText(
            """[{"geoname_id": "4440076", "value": "Oxford, Mississippi", "name": "Oxford"}]"""
        )
        File(data, "world").mkdirs()
        File(data, "world/gn_4440076.json").writeText(
            """{"l": {"id": "4440076", "name": "Oxford", "path": "6252001/4436296/4440076",
               "latitude": 34.37, "longitude": -89.52, "e_time_zone": "-06:00"}}"""
        )
        val server = LocalServer(data).start()
        this.server = server
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        // the options load replaces the option values: the stand-in is named again
        var hostReady = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain); hostReady = true }

        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val fragment = { tv.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment? }
        AppStart.runMainLooper(20000) { hostReady && fragment()?.view != null }
        fragment()!!.getTvRoot().open()
        val list = tv.findViewById<VerticalGridView>(R.id.location_list).adapter as LocationAdapter
        assertEquals(-1, list.indexOfLocation("gn:4440076"))
        tv.findViewById<View>(R.id.search_orb_view).performClick()
        val started = shadowOf(tv).nextStartedActivityForResult
        assertEquals(TvSearchActivity::class.java.name, started.intent.component!!.className)

        val controller = Robolectric.buildActivity(TvSearchActivity::class.java, started.intent)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val search = controller.setup().get()
        val searchFragment = search.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment
        searchFragment.setSearchQuery("Oxf", true)
        val row = { findText(search.window.decorView, "Oxford, Mississippi") }
        AppStart.runMainLooper(20000) { row() != null }
        row()!!.performClick()
        AppStart.runMainLooper(20000) { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)

        shadowOf(tv).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        AppStart.runMainLooper(5000) { YoModel.locationManager.selectedLocationId == "gn:4440076" }
        assertEquals("gn:4440076", YoModel.locationManager.selectedLocationId)
        assertTrue(list.indexOfLocation("gn:4440076") != -1)
    }

    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text?.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
