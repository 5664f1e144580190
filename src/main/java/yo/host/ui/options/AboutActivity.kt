/*
 * Shows an About page in a WebView, using an HTML asset chosen by StoreConfig: the Russian build
 * loads about_ru_short.html and other builds load about.html. A progress dialog is shown before
 * loading starts, and ProgressChromeClient closes it once the page reports full progress.
 * JavaScript is enabled, and JsBridge is exposed to page scripts as "javaApi". It supplies
 * AboutText strings and a call that toggles debug mode and closes the activity. The WebView is
 * destroyed in onBeforeDestroy.
 */
package yo.host.ui.options

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import app.res.BoolRes
import app.device.info.DeviceUtils
import app.host.Host
import app.activity.FragmentHostActivity
import layout.ActivityLayoutHelper
import app.locale.LocaleManager
import app.analytics.Logger
import rs.core.severe
import settings.AboutText
import app.model.StoreConfig
import runtime.Clock
import yo.app.R
import yo.lib.mp.model.options.DebugOptions
import java.io.IOException
import java.io.InputStream

@SuppressLint("SetJavaScriptEnabled")
class AboutActivity : FragmentHostActivity(Host.instance) {
    private lateinit var progressDialog: ProgressDialog
    private var destroyed = false
    private val aboutText = AboutText()

    companion object {}

    override fun onInitHost(savedInstanceState: Bundle?) {
        // If the layout cannot be inflated, the activity finishes at once. An UnsatisfiedLinkError
        // does so without reporting, and any other exception is passed to severe first.
        try {
            setContentView(R.layout.about_activity)
        } catch (e: UnsatisfiedLinkError) {
            finish()
            return
        } catch (e: Exception) {
            severe(e)
            finish()
            return
        }
        ActivityLayoutHelper.setup(this, findViewById<View>(R.id.about_layout))

        val actionBar: ActionBar = supportActionBar ?:     throw IllegalStateException("Required value was null.")
        actionBar.setDisplayHomeAsUpEnabled(true)

        title = LocaleManager.getString("About")
        val webView: WebView = findViewById(R.id.web_content)
        val fileName: String = "about/" + (if (StoreConfig.isRussianBuild()) "about_ru_short.html" else "about.html")
        var stream: InputStream? = null
        try {
            stream = assets.open(fileName)
        } catch (e: IOException) {
            Logger.instance.logException(e)
        }
        val content: String? = DeviceUtils.readInputStream(stream!!)
        webView.webChromeClient = ProgressChromeClient()
        val bridge: JsBridge = JsBridge(applicationContext)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "javaApi")

        // Force dark is only available from API 29, and it is enabled only when the dark theme
        // resource flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && resources.getBoolean(BoolRes.darkTheme)) {
            webView.isForceDarkAllowed = true
        }
        // Assigned before loadDataWithBaseURL, so the chrome client's progress callbacks find the
        // lateinit dialog initialized.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(LocaleManager.getString("Please wait..."))
        progressDialog.setProgress(0)
        progressDialog.show()

        // The base URL points inside the about asset folder, so relative links and images in
        // either HTML variant resolve against it.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", content!!, "text/html", "utf-8", null)
    }

    override fun onBeforeDestroy() {
        destroyed = true
        val webView: WebView = findViewById(R.id.web_content)
        webView.destroy()
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            val dialog: ProgressDialog = progressDialog
            dialog.setProgress(newProgress)
            // The dialog stays up through partial progress, for example 40, and closes only when
            // progress reaches 100.
            if (newProgress == 100) {
                progressDialog.dismiss()
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    private inner class JsBridge(context: Context) {
        @JavascriptInterface
        fun getBuildVersion(): String {
            return aboutText.getHeaderText()
        }

        @JavascriptInterface
        fun getForPdaString(): String {
            return aboutText.getForumLink()
        }

        private fun toggleDebugMode() {
            DebugOptions.isDebugMode = !DebugOptions.isDebugMode
        }

        @get:JavascriptInterface
        val facebookString: String
            get() = aboutText.getFacebookLink()

        @JavascriptInterface
        fun getMadeInRussia(): String {
            return aboutText.getMadeInRussiaText()
        }

        @JavascriptInterface
        fun enableDebug() {
            // Bridge calls arrive on a WebView background thread, so the flag flip is posted to
            // the main clock instead of run here.
            Clock.getMain().post { toggleDebugMode() }
            this@AboutActivity.finish()
        }
    }
}
