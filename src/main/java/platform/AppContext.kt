package platform

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.file.FileReadTask

/**
 * The application this process runs, set once at start (SystemContext, Host).
 */
object AppContext {

    @JvmStatic
    lateinit var appId: String

    @JvmStatic
    lateinit var application: Application

    /**
     * Why loading the app's resources failed, or null while they are fine.
     */
    @JvmStatic
    var loadFailedReason: String? = null

    @JvmStatic
    fun init(appId: String, application: Application) {
        this.appId = appId
        this.application = application
    }

    @JvmStatic
    val instance: AppContext
        get() = this

    @JvmStatic
    val context: Context
        get() = application

    @JvmStatic
    @JvmName("getContextFn")
    fun getContext(): Context = application

    @JvmStatic
    @JvmName("contextFn")
    fun context(): Context = application

    @JvmStatic
    fun get(): Context = application

    fun requireContext(): Context = application

    @JvmStatic
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** The tint of the list dialogs' icons. */
    val iconTint: Int
        get() = ContextCompat.getColor(application, yo.app.R.color.mainui_icon_tint)

    /**
     * A task that reads the file's bytes (see FileReadTask for the paths it takes).
     */
    @JvmStatic
    fun openFile(path: String): FileReadTask = FileReadTask(path)
}
