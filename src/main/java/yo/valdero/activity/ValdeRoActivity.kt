package yo.valdero.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnLayout
import androidx.lifecycle.ViewModelProvider
import app.landscape.editor.BooleanPrefs
import app.log2.AppLog
import data.SkyEraserDataHolder
import photo.PhotoData
import photo.PhotoLoader
import ui.EraserViewModel
import valdero.ValdeRoFinder
import valdero.ValdeRoType
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.ui.view.ProgressView
import java.util.concurrent.Executors

/**
 * The photo landscape editor (opened through mi.LandscapeEditorIntents and the organizer's
 * EditLandscapeController2): the intent's data names the landscape to edit, or the photo file to
 * make a landscape of; its extras are the editor's params (EXTRA_SCREEN, extra_is_camera_photo,
 * param_remove_source). The pages (app.landscape.editor.BasePhotoFragment) share the eraser view
 * model; when it dismisses the editor, the params the pages set ("param_landscape_updated",
 * "param_new_landscape") and the landscape's id are the result (ShareController.parseResult).
 */
class ValdeRoActivity : AppCompatActivity(), SkyEraserDataHolder, BooleanPrefs {
    private lateinit var progressView: ProgressView
    private lateinit var params: Bundle
    private lateinit var viewModel: EraserViewModel
    private val mainHandler = Handler(Looper.getMainLooper())
    private var screen: ValdeRoType? = null
    // Kept so onDestroy can remove it from the view model, which outlives a recreation
    private val statusListener: (Any?) -> Unit = { if (it is ValdeRoType) openScreen(it) }

    // Null while a recreated editor restores its page, before onCreate has laid out the view; the
    // page then shows its progress in a dialog
    fun getProgressView(): ProgressView? = if (::progressView.isInitialized) progressView else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        params = savedInstanceState?.getBundle(EXTRA_PARAMS) ?: Bundle(intent.extras ?: Bundle())
        setContentView(R.layout.valdero_activity)
        progressView = findViewById(R.id.progress_view)
        viewModel = ViewModelProvider(this).get(EraserViewModel::class.java)
        viewModel.setParams(params)
        viewModel.onDismiss = { finishEditor() }
        viewModel.onNavigate = { openScreen(it) }
        viewModel.statusEvent.addObserver(statusListener)
        if (savedInstanceState == null) {
            val screenId = params.getString(EXTRA_SCREEN)
            openScreen(if (screenId != null) ValdeRoFinder.findById(screenId) else ValdeRoType.ROTATE)
        }
    }

    override fun onDestroy() {
        viewModel.statusEvent.removeObserver(statusListener)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(EXTRA_PARAMS, params)
    }

    /**
     * Shows the page of [type] in the editor's container. A screen whose page the tree does not
     * hold ends the editor with nothing changed.
     */
    private fun openScreen(type: ValdeRoType) {
        if (type == screen) return
        val pageClass = PAGES[type]
        if (pageClass == null) {
            AppLog.warn(TAG, "openScreen: no page for ${type.getId()}")
            finishEditor()
            return
        }
        AppLog.logMp(TAG, "openScreen: %s", type.getId())
        screen = type
        val page = supportFragmentManager.fragmentFactory.instantiate(classLoader, pageClass)
        val args = Bundle()
        args.putBoolean("arg_save_on_exit", true)
        args.putBoolean("arg_finish_on_exit", true)
        page.arguments = args
        supportFragmentManager.beginTransaction()
            .replace(R.id.sky_eraser_fragment_container, page)
            .commit()
    }

    override fun getPhotoData(): PhotoData? = viewModel.landscape

    override fun requestPhotoData(flags: Int, required: Boolean, callback: SkyEraserDataHolder.PhotoDataCallback) {
        val current = viewModel.landscape?.takeIf { !it.isInvalid() }
        // The landscape collection is read here, on the main thread; the loader reads the photo.
        val known = intent.dataString?.let { LandscapeInfoCollection.getOrNull(it) }
        val loader = PhotoLoader(applicationContext)
        loader.setFlags(flags)
        LOADER.execute {
            var data: PhotoData? = current
            val loaded = try {
                val source = current ?: createPhotoData(known)
                data = source
                loader.load(source)
            } catch (e: Exception) {
                AppLog.logError(e)
                data?.invalidate()
                null
            }
            mainHandler.post {
                if (loaded == null) {
                    if (required) finishEditor()
                    return@post
                }
                // Without a sky mask yet, the photo gives the size of the blank mask saved with it.
                if (loaded.bitmap == null && loaded.fallbackBitmap == null) loaded.fallbackBitmap = loaded.photo
                viewModel.landscape = loaded
                // The page fits the photo to its view, so it gets the photo once the view is laid out.
                window.decorView.doOnLayout { callback.onPhotoDataLoaded(loaded) }
            }
        }
    }

    /**
     * The landscape the intent names; a photo file that is no landscape becomes a new picture
     * landscape of that photo.
     */
    private fun createPhotoData(known: LandscapeInfo?): PhotoData {
        val uriString = checkNotNull(intent.dataString) { "No landscape or photo to edit" }
        if (known != null) return PhotoData(known)
        val uri = Uri.parse(uriString)
        val info = LandscapeInfo(uriString)
        val manifest = LandscapeManifest()
        manifest.type = "picture"
        manifest.name = uri.lastPathSegment
        manifest.addView(LandscapeViewManifest(manifest))
        info.setManifest(manifest)
        val data = PhotoData(info)
        data.photoUri = uri
        data.isCameraPhoto = params.getBoolean("extra_is_camera_photo", false)
        data.bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        return data
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = params.getBoolean(key, defaultValue)

    override fun setBoolean(key: String, value: Boolean) {
        params.putBoolean(key, value)
    }

    /** Ends the editor with its result: the landscape's id and the flags the pages set. */
    private fun finishEditor() {
        if (isFinishing) return
        val updated = params.getBoolean("param_landscape_updated", false)
        val result = Intent()
        val landscapeId = viewModel.landscape?.id() ?: intent.dataString
        if (landscapeId != null) result.data = Uri.parse(landscapeId)
        result.putExtra("param_landscape_updated", updated)
        result.putExtra("param_new_landscape", params.getBoolean("param_new_landscape", false))
        setResult(if (updated) RESULT_OK else RESULT_CANCELED, result)
        finish()
    }

    companion object {
        private const val TAG = "ValdeRoActivity"
        private const val EXTRA_SCREEN = "EXTRA_SCREEN"
        private const val EXTRA_PARAMS = "extra_params"

        /**
         * The editor's pages by screen, named as classes so that the activity stands without
         * them: only the rotate page is in the tree.
         */
        private val PAGES = mapOf(ValdeRoType.ROTATE to "app.landscape.editor.RotateFragment")

        private val LOADER = Executors.newSingleThreadExecutor()
    }
}
